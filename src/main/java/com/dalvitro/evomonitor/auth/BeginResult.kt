package com.dalvitro.evomonitor.auth

/** Outcome of starting a login. */
sealed interface BeginResult {
    /** The URL to open in the browser. */
    class Ready(val authorizeUrl: String) : BeginResult {
        /** The URL carries the state, so it stays out of logs. */
        override fun toString() = "BeginResult.Ready(redacted)"
    }
    data class Failed(val reason: BeginFailure) : BeginResult
}

/** Why a login could not start. */
enum class BeginFailure {
    /** No valid target is configured for the profile. */
    INVALID_CONFIGURATION,
    /** The provider could not be reached. */
    UNAVAILABLE,
    ISSUER_MISMATCH,
    PKCE_UNSUPPORTED,
    BAD_DISCOVERY,
}
