package com.dalvitro.evomonitor.auth

import kotlinx.serialization.Serializable

/** Shape of an OIDC token-endpoint error body. */
@Serializable
internal data class ErrorBody(
    val error: String? = null,
)
