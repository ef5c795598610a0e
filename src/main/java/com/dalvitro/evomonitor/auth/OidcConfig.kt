package com.dalvitro.evomonitor.auth

/**
 * OIDC **public-client** configuration for evo-monitor sign-in.
 *
 * The app is a public client (no client secret): the Authorization Code flow runs with **PKCE**
 * only. [scopes] defaults to the minimum identity set.
 */
data class OidcConfig(
    val issuer: String,
    val clientId: String,
    val redirectUri: String,
    val scopes: List<String> = listOf("openid", "profile", "email"),
)
