package com.dalvitro.evomonitor.connection

/** Where the attempt loop currently is. */
enum class ConnectionPhase {
    /** Nothing has failed and nothing has succeeded yet this launch. */
    CONNECTING,

    /**
     * The last sync succeeded. The chip shows only briefly after a long outage ends.
     */
    CONNECTED,

    /** A transport failure was seen and the link has not been re-established yet. */
    RECONNECTING,

    /**
     * The link is down and there is no network to retry on. Same backoff as [RECONNECTING].
     */
    OFFLINE,
}
