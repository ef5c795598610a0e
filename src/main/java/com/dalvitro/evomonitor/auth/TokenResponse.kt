package com.dalvitro.evomonitor.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Shape of an OIDC token-endpoint success body. */
@Serializable
internal data class TokenResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("id_token") val idToken: String? = null,
)
