package com.dalvitro.evomonitor.auth

/**
 * An OIDC discovery document (`/.well-known/openid-configuration`), reduced to the endpoints this
 * client needs and to the `issuer`, so [OidcClient] never hard-codes a provider.
 */
data class OidcDiscovery(
    val issuer: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    /** RP-initiated logout endpoint, or null when the provider does not advertise one. */
    val endSessionEndpoint: String?,
)
