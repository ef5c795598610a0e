package com.dalvitro.evomonitor.api

/**
 * Connection state decoded from its wire value. An unmapped value maps to [UNKNOWN].
 */
enum class Connection(val wire: String) {
    CONNECTED("connected"),
    NO_CONNECTION("no_connection"),
    AUTH_FAILED("auth_failed"),
    BAD_RESPONSE("bad_response"),
    /**
     * Lookup skips this empty wire, so an empty input still reaches UNKNOWN through the fallback
     * rather than a match.
     */
    UNKNOWN(""),
    ;

    companion object {
        /** Maps a wire value to a [Connection], or [UNKNOWN] for anything unmapped (incl. empty). */
        fun of(wire: String?): Connection =
            entries.firstOrNull { it.wire.isNotEmpty() && it.wire == wire } ?: UNKNOWN
    }
}
