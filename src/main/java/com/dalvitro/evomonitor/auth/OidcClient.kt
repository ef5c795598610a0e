package com.dalvitro.evomonitor.auth

import java.io.IOException

/**
 * OIDC protocol operations — discovery, the code/refresh token exchanges, logout and session
 * revocation — built ONLY on [HttpTransport], so it is testable with a fake transport.
 *
 * It is a **public client**: there is no client secret, so the token requests carry only the
 * `client_id` plus the `PKCE` code verifier (and `redirect_uri`).
 *
 * [now] is injected (epoch seconds) so expiry is testable; it defaults to the wall clock.
 */
class OidcClient(
    private val config: OidcConfig,
    private val transport: HttpTransport,
    private val now: () -> Long = { System.currentTimeMillis() / 1000L },
) {
    /**
     * Fetches and parses discovery. Null when the provider is unreachable or does not answer with
     * status 200.
     */
    fun discover(): DiscoveryResult? = try {
        val response = transport.get(OidcDiscoveryParser.url(config.issuer))
        // Any status other than 200 yields null, the same as unreachable, which begin maps to
        // UNAVAILABLE rather than BAD_DISCOVERY.
        if (response.status == 200) {
            // The parser also receives the configured issuer, so the document is judged against
            // the issuer it was requested for.
            OidcDiscoveryParser.parse(response.body, config.issuer)
        } else {
            null
        }
    } catch (e: IOException) {
        null
    }

    /** Exchanges the authorization `code` for tokens, proving possession with the `PKCE` `verifier`. */
    fun exchangeCode(discovery: OidcDiscovery, code: String, verifier: String): TokenResult =
        post(
            discovery.tokenEndpoint,
            listOf(
                "grant_type" to "authorization_code",
                "client_id" to config.clientId,
                "code" to code,
                "redirect_uri" to config.redirectUri,
                "code_verifier" to verifier,
            ),
        )

    /** Mints a fresh access token from a stored refresh token. */
    fun refresh(discovery: OidcDiscovery, refreshToken: String): TokenResult = post(
        discovery.tokenEndpoint,
        listOf(
            "grant_type" to "refresh_token",
            "client_id" to config.clientId,
            "refresh_token" to refreshToken,
        ),
    )

    /**
     * The IdP RP-initiated logout URL, or null when the provider does not advertise one.
     *
     * The URL carrying our `post_logout_redirect_uri` is probed once; when the provider answers
     * 400, the URL without a redirect is returned instead. A transport failure keeps the URL with
     * the redirect.
     */
    fun logoutUrl(
        discovery: OidcDiscovery,
        idTokenHint: String? = null,
    ): String? {
        val withRedirect = OidcRequests.logoutUrl(discovery, config, "kr.evo.monitor:/oauth2logout", idTokenHint)
            ?: return null
        val accepted = try {
            // Only an exact 400 counts as a rejected redirect. Any other status, including 5xx,
            // keeps the redirect.
            transport.get(withRedirect).status != 400
        } catch (e: IOException) {
            // An unreachable provider is not a rejection of the redirect.
            true
        }
        // Fallback drops post_logout_redirect_uri but keeps the id_token hint.
        return if (accepted) withRedirect else OidcRequests.logoutUrl(discovery, config, null, idTokenHint)
    }

    /**
     * Revokes the session behind [refreshToken] at the IdP's `end_session_endpoint`, if the
     * provider advertises one.
     *
     * Transport failures are swallowed and nothing is reported back.
     */
    fun revokeSession(discovery: OidcDiscovery, refreshToken: String) {
        // Without an end_session endpoint nothing is sent.
        val endpoint = discovery.endSessionEndpoint ?: return
        try {
            transport.postForm(
                endpoint,
                OidcRequests.form(
                    listOf(
                        "client_id" to config.clientId,
                        "refresh_token" to refreshToken,
                    ),
                ),
            )
        } catch (e: IOException) {
            // A failed revocation must not interrupt the sign-out.
        }
    }

    /** Posts a form to [endpoint] and maps the reply to a [TokenResult]. */
    private fun post(endpoint: String, params: List<Pair<String, String>>): TokenResult = try {
        val response = transport.postForm(endpoint, OidcRequests.form(params))
        // The parser receives the status and the current epoch seconds from now, which is used for
        // expiry.
        TokenResponseParser.parse(response.body, response.status, now())
    } catch (e: IOException) {
        // An I/O failure maps to SERVER, which refresh treats as transient and keeps the stored
        // session.
        TokenResult.Failure(TokenFailure.SERVER)
    }
}
