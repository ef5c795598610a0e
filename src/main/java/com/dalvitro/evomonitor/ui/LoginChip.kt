package com.dalvitro.evomonitor.ui

import com.dalvitro.evomonitor.auth.AuthProfile

/**
 * Login environment choices (personal · org · dev). The dev chip has
 * no auth profile and is offered only on dev builds
 * (see [LoginLayout.chips]).
 */
enum class LoginChip(val profile: AuthProfile?) {
    PERSONAL(AuthProfile.PERSONAL),
    ORGANIZATION(AuthProfile.ORGANIZATION),
    /**
     * DEV carries no AuthProfile, so readers of profile must handle null.
     */
    DEV(null);
}
