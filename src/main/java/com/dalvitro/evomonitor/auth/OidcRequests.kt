package com.dalvitro.evomonitor.auth

import java.net.URLDecoder
import java.net.URLEncoder

/** Builds the browser URLs and form bodies of the code flow, and reads the callback's query. */
object OidcRequests {

    /** The authorization code request, with the `PKCE` challenge and the state of [pkce]. */
    fun authorizeUrl(discovery: OidcDiscovery, config: OidcConfig, pkce: Pkce): String = withQuery(
        discovery.authorizationEndpoint,
        listOf(
            "response_type" to "code",
            "client_id" to config.clientId,
            "redirect_uri" to config.redirectUri,
            "scope" to config.scopes.joinToString(" "),
            "state" to pkce.state,
            "code_challenge" to pkce.challenge,
            "code_challenge_method" to "S256",
        ),
    )

    /** The RP-initiated logout URL, or null when the provider has no `end_session_endpoint`. */
    fun logoutUrl(
        discovery: OidcDiscovery,
        config: OidcConfig,
        postLogoutRedirectUri: String?,
        idTokenHint: String?,
    ): String? {
        val endpoint = discovery.endSessionEndpoint ?: return null
        return withQuery(
            endpoint,
            listOfNotNull(
                "client_id" to config.clientId,
                postLogoutRedirectUri?.let { "post_logout_redirect_uri" to it },
                idTokenHint?.let { "id_token_hint" to it },
            ),
        )
    }

    /** An `application/x-www-form-urlencoded` body. */
    fun form(pairs: List<Pair<String, String>>): String =
        pairs.joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }

    /** The decoded parameters of [query]; empty without one, null when malformed (e.g. a bad %-escape). */
    fun parseQuery(query: String?): Map<String, String>? = try {
        query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
    } catch (_: IllegalArgumentException) {
        null
    }

    // An endpoint that already has a query gets the parameters appended with '&'.
    private fun withQuery(endpoint: String, params: List<Pair<String, String>>): String =
        endpoint + (if ('?' in endpoint) "&" else "?") + form(params)

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
}
