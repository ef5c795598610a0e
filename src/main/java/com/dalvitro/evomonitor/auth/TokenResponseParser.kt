package com.dalvitro.evomonitor.auth

import kotlinx.serialization.json.Json

/**
 * Parses an OIDC token-endpoint response and classifies the outcome.
 *
 * The two 4xx failure classes are kept apart:
 *  * [TokenFailure.INVALID_GRANT] means the grant itself was refused by the server (`invalid_grant`).
 *  * [TokenFailure.REJECTED] covers every other 4xx (`invalid_client`, `invalid_scope`, …) or an
 *    unreadable error body.
 */
object TokenResponseParser {

    /**
     * Extra fields in the body, such as token_type or scope, are skipped instead of failing
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * @param body raw response body.
     * @param status HTTP status code of the response.
     * @param nowEpochSeconds current time, to convert the relative `expires_in` to an absolute
     *   [OidcTokens.expiresAtEpochSeconds].
     */
    fun parse(body: String, status: Int, nowEpochSeconds: Long): TokenResult = when {
        // The 401 check comes before the 400..499 branch; otherwise a 401 would be classed as
        // INVALID_GRANT or REJECTED.
        status == 401 -> TokenResult.Failure(TokenFailure.UNAUTHORIZED)
        // 404 and 5xx are reported as server-side trouble.
        status == 404 || status >= 500 -> TokenResult.Failure(TokenFailure.SERVER)
        // Only 4xx codes other than 401 and 404 reach this branch.
        status in 400..499 -> {
            // A missing or undecodable error body yields a null code, which maps to REJECTED.
            val code = try {
                json.decodeFromString(ErrorBody.serializer(), body).error
            } catch (_: Exception) {
                null
            }
            TokenResult.Failure(
                if (code == "invalid_grant") TokenFailure.INVALID_GRANT else TokenFailure.REJECTED,
            )
        }
        else -> {
            // Every status below 400 lands here, 2xx included.
            val parsed = try {
                json.decodeFromString(TokenResponse.serializer(), body)
            } catch (_: Exception) {
                return TokenResult.Failure(TokenFailure.BAD_RESPONSE)
            }
            // accessToken defaults to "", so a body without access_token still decodes; this check
            // turns that into BAD_RESPONSE.
            if (parsed.accessToken.isBlank()) TokenResult.Failure(TokenFailure.BAD_RESPONSE) else
            // Blank refresh or id tokens become null. Expiry is made absolute: now 1000 with
            // expires_in 3600 gives 4600.
            TokenResult.Success(
                OidcTokens(
                    accessToken = parsed.accessToken,
                    refreshToken = parsed.refreshToken?.takeIf { it.isNotBlank() },
                    expiresAtEpochSeconds = parsed.expiresIn?.let { nowEpochSeconds + it },
                    idToken = parsed.idToken?.takeIf { it.isNotBlank() },
                ),
            )
        }
    }
}
