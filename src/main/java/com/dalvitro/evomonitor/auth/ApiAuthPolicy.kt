/*
 * Maps response statuses to auth actions and allows one relogin per 401 until reset() is called.
 */
package com.dalvitro.evomonitor.auth

class ApiAuthPolicy {
    private var reloginTried = false

    /** Reloginira samo jednom; reset() vraća pravo na relogin. */
    fun onResponse(status: Int): ApiAuthAction = when {
        // The first 401 sets the flag, so a second 401 before reset() yields STOP_UNAUTHORIZED.
        status == 401 && !reloginTried -> {
            reloginTried = true
            ApiAuthAction.RELOGIN_ONCE
        }
        status == 401 -> ApiAuthAction.STOP_UNAUTHORIZED
        status == 403 -> ApiAuthAction.NOTIFY_FORBIDDEN
        else -> ApiAuthAction.PROCEED
    }

    fun reset() { reloginTried = false }
}
