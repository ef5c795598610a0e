/*
 * Actions that ApiAuthPolicy returns for a response status code.
 */
package com.dalvitro.evomonitor.auth

enum class ApiAuthAction {
    PROCEED,
    RELOGIN_ONCE,
    STOP_UNAUTHORIZED,
    NOTIFY_FORBIDDEN,
}
