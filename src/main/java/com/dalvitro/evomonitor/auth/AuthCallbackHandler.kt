/*
 * Completes a redirect-based login. It checks the callback URI's scheme and path, takes the
 * pending login, and validates the returned state. It then exchanges the code through the injected
 * function and maps that result to a CallbackResult.
 */
package com.dalvitro.evomonitor.auth

import java.security.MessageDigest

class AuthCallbackHandler(
    private val pending: PendingAuthStore,
    private val exchange: (PendingLogin, code: String) -> TokenResult,
    private val loginScheme: String = "",
    private val loginPath: String = "",
) {
    fun handle(rawUri: String?): CallbackResult {
        val u = ParsedCallback.parse(rawUri)
        if (u == null || u.scheme != loginScheme || u.path != loginPath) {
            return CallbackResult.Failure(CallbackFailure.SCHEME_OR_PATH_MISMATCH)
        }
        // pending.take() runs before any query checks; a null result is reported as
        // STATE_ALREADY_USED.
        val login = pending.take() ?: return CallbackResult.Failure(CallbackFailure.STATE_ALREADY_USED)
        val q = OidcRequests.parseQuery(u.query)
            ?: return CallbackResult.Failure(CallbackFailure.STATE_MISSING)
        val state = q["state"] ?: return CallbackResult.Failure(CallbackFailure.STATE_MISSING)
        if (!constantTimeEquals(state, login.pkce.state)) {
            return CallbackResult.Failure(CallbackFailure.STATE_MISMATCH)
        }
        // Provider errors are reported only after state matches, so an unmatched callback is
        // reported as a mismatch.
        if ("error" in q) return CallbackResult.Failure(CallbackFailure.PROVIDER_ERROR)
        val code = q["code"]?.takeIf { it.isNotBlank() }
            ?: return CallbackResult.Failure(CallbackFailure.CODE_MISSING)
        return when (val r = exchange(login, code)) {
            is TokenResult.Success -> CallbackResult.Success(r.tokens, login.profile)
            is TokenResult.Failure -> CallbackResult.Failure(
                if (r.reason == TokenFailure.SERVER) CallbackFailure.UNAVAILABLE
                else CallbackFailure.EXCHANGE_REJECTED
            )
        }
    }

    /**
     * MessageDigest.isEqual compares the bytes without returning at the first difference.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}
