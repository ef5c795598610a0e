package com.dalvitro.evomonitor.auth

/** Outcome of redeeming the browser's callback. */
sealed interface CallbackResult {
    /** Success — the tokens and the profile the pending login pinned. */
    class Success(val tokens: OidcTokens, val profile: AuthProfile) : CallbackResult {
        /** Keeps token values out of logs and string output. */
        override fun toString() = "CallbackResult.Success(redacted)"
    }
    data class Failure(val reason: CallbackFailure) : CallbackResult
}

/** Why a callback was refused. */
enum class CallbackFailure {
    /** Not our redirect URI. */
    SCHEME_OR_PATH_MISMATCH,
    /** No pending login: already redeemed, or never begun. */
    STATE_ALREADY_USED,
    STATE_MISSING,
    STATE_MISMATCH,
    /** The provider answered with an `error`. */
    PROVIDER_ERROR,
    CODE_MISSING,
    /** The token endpoint could not be reached or failed on its side. */
    UNAVAILABLE,
    EXCHANGE_REJECTED,
}
