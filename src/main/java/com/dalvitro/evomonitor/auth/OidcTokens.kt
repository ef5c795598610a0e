package com.dalvitro.evomonitor.auth

/** The tokens of one session; [expiresAtEpochSeconds] is null when the provider gave no expiry. */
class OidcTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAtEpochSeconds: Long?,
    val idToken: String?,
) {
    /**
     * Whether the access token expires within [EXPIRY_SKEW_SECONDS] of [nowSeconds] (or already
     * has). A token without an expiry never expires.
     */
    fun isExpiring(nowSeconds: Long): Boolean =
        expiresAtEpochSeconds != null && expiresAtEpochSeconds - nowSeconds <= EXPIRY_SKEW_SECONDS

    /** Keeps token values out of logs and string output. */
    override fun toString() = "OidcTokens(redacted)"

    private companion object {
        /** Refreshed this early, so a request does not carry a token that lapses in flight. */
        const val EXPIRY_SKEW_SECONDS = 30L
    }
}
