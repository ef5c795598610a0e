package com.dalvitro.evomonitor.auth

import kotlinx.serialization.json.Json

/**
 * Reads a discovery document and accepts it only when it names the configured issuer, supports
 * `PKCE` `S256`, and every endpoint it gives is https.
 */
object OidcDiscoveryParser {

    /** Extra fields of the document are skipped instead of failing decoding. */
    private val json = Json { ignoreUnknownKeys = true }

    /** The discovery URL of [issuer]. */
    fun url(issuer: String): String = issuer.trimEnd('/') + "/.well-known/openid-configuration"

    /** Issuers are compared after trimming a trailing '/'. */
    fun parse(body: String, issuer: String): DiscoveryResult {
        val doc = try {
            json.decodeFromString(DiscoveryDocument.serializer(), body)
        } catch (_: Exception) {
            return DiscoveryResult.Rejected(DiscoveryRejection.BAD_DOCUMENT)
        }
        val authorize = doc.authorizationEndpoint?.takeIf { it.isNotBlank() }
        val token = doc.tokenEndpoint?.takeIf { it.isNotBlank() }
        val reason = when {
            doc.issuer.isNullOrBlank() || authorize == null || token == null -> DiscoveryRejection.BAD_DOCUMENT
            doc.issuer.trimEnd('/') != issuer.trimEnd('/') -> DiscoveryRejection.ISSUER_MISMATCH
            "S256" !in doc.codeChallengeMethods -> DiscoveryRejection.PKCE_S256_UNSUPPORTED
            // The end_session endpoint is judged only when present.
            listOfNotNull(authorize, token, doc.endSessionEndpoint).any { !AuthTarget.isHttps(it) } ->
                DiscoveryRejection.INSECURE_ENDPOINT
            else -> return DiscoveryResult.Accepted(OidcDiscovery(doc.issuer, authorize, token, doc.endSessionEndpoint))
        }
        return DiscoveryResult.Rejected(reason)
    }
}
