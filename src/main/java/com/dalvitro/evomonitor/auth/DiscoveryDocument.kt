package com.dalvitro.evomonitor.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Shape of an OIDC discovery document, reduced to the fields [OidcDiscoveryParser] judges. */
@Serializable
internal data class DiscoveryDocument(
    val issuer: String? = null,
    @SerialName("authorization_endpoint") val authorizationEndpoint: String? = null,
    @SerialName("token_endpoint") val tokenEndpoint: String? = null,
    @SerialName("end_session_endpoint") val endSessionEndpoint: String? = null,
    @SerialName("code_challenge_methods_supported") val codeChallengeMethods: List<String> = emptyList(),
)
