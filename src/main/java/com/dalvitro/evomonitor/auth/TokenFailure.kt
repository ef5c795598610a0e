package com.dalvitro.evomonitor.auth

/** Why a token-endpoint operation failed. */
enum class TokenFailure {
    /** Status 401. */
    UNAUTHORIZED,
    /** Status 404 or 5xx, or the endpoint could not be reached. */
    SERVER,
    /** A 4xx with `invalid_grant`. */
    INVALID_GRANT,
    /** Any other 4xx, or an unreadable error body. */
    REJECTED,
    /** A success status whose body carries no usable access token. */
    BAD_RESPONSE,
}
