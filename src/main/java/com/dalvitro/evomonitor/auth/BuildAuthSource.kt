package com.dalvitro.evomonitor.auth

import com.dalvitro.evomonitor.BuildConfig

/** The [AuthTargets] baked into the build: one issuer per profile, one API base for both. */
object BuildAuthSource : AuthTargets {
    override fun targetFor(profile: AuthProfile): AuthTarget? = AuthTarget.create(
        when (profile) {
            AuthProfile.PERSONAL -> BuildConfig.OIDC_ISSUER_PERSONAL
            AuthProfile.ORGANIZATION -> BuildConfig.OIDC_ISSUER_ORG
        },
        BuildConfig.API_BASE_URL,
    )
}
