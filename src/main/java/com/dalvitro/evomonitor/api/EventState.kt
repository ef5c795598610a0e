package com.dalvitro.evomonitor.api

/**
 * Event lifecycle state, decoded from the wire by value with a defined fallback; an
 * unmapped value maps to [UNKNOWN].
 */
enum class EventState(val wire: String) {
    OPEN("open"),
    MERGED("merged"),
    RESOLVED("resolved"),
    /**
     * New states need a non-empty wire value, and a unique one, since lookup returns the first
     * match.
     */
    UNKNOWN(""),
    ;

    companion object {
        /** Maps a wire value to a [EventState], or [UNKNOWN] for anything unmapped (incl. empty). */
        fun of(wire: String?): EventState =
            entries.firstOrNull { it.wire.isNotEmpty() && it.wire == wire } ?: UNKNOWN
    }
}
