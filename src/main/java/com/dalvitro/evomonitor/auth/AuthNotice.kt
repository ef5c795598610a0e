package com.dalvitro.evomonitor.auth

/** Prolazna poruka auth toka za UI. */
enum class AuthNotice {
    NONE,
    NOT_CONFIGURED,
    SERVER_UNAVAILABLE,
    ERROR_RETURN,
    SESSION_ENDED,
    STILL_PENDING,
    RECHECK_FAILED,
    CANCELLED,
}
