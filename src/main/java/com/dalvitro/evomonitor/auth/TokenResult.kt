package com.dalvitro.evomonitor.auth

/** Outcome of a token-endpoint operation (exchange or refresh). */
sealed interface TokenResult {
    /** Success — fresh tokens to persist. */
    class Success(val tokens: OidcTokens) : TokenResult {
        /**
         * Keeps token values out of logs and string output.
         */
        override fun toString() = "TokenResult.Success(redacted)"
    }
    data class Failure(val reason: TokenFailure) : TokenResult
}
