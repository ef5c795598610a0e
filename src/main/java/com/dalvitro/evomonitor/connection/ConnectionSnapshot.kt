package com.dalvitro.evomonitor.connection

/**
 * The connection as the user experiences it.
 *
 * [lostAtMs] is stamped at the *first* failure of an outage and only replaced by the next outage, so
 * an ongoing outage is timed from its start however many attempts have failed inside it.
 *
 * [recoveredAtMs] is set when a sync succeeds inside an outage that lasted at least [HIDE_UNDER_MS] and
 * is what drives the fading "Connected" chip.
 */
data class ConnectionSnapshot(
    val phase: ConnectionPhase = ConnectionPhase.CONNECTING,
    val lostAtMs: Long = 0L,
    val recoveredAtMs: Long? = null,
) {
    /**
     * CONNECTING is not counted as an outage, so the first failure after launch or after a success
     * stamps a fresh lostAtMs.
     */
    private val disconnected: Boolean
        get() = phase == ConnectionPhase.RECONNECTING || phase == ConnectionPhase.OFFLINE

    /** The chip to display at [nowMs], or null when it should be hidden. Pure. */
    fun label(nowMs: Long): ConnectionLabel? = when (phase) {
        ConnectionPhase.CONNECTING -> ConnectionLabel.CONNECTING
        // A null recoveredAtMs, or a recovery older than CONNECTED_SHOWN_MS, hides the chip.
        ConnectionPhase.CONNECTED -> recoveredAtMs
            ?.takeIf { nowMs - it < CONNECTED_SHOWN_MS }
            ?.let { ConnectionLabel.CONNECTED }
        // Hidden until the outage is HIDE_UNDER_MS old. For example, if it was lost at 10_000, it
        // shows nothing at 11_500 and RECONNECTING at 12_000.
        ConnectionPhase.RECONNECTING -> ConnectionLabel.RECONNECTING
            .takeIf { nowMs - lostAtMs >= HIDE_UNDER_MS }
        ConnectionPhase.OFFLINE -> ConnectionLabel.OFFLINE
            .takeIf { nowMs - lostAtMs >= HIDE_UNDER_MS }
    }

    /**
     * How long until [label] changes on its own at [nowMs], so the UI can schedule exactly one redraw
     * at that instant instead of ticking. Null means the label is stable.
     */
    fun nextChangeInMs(nowMs: Long): Long? = when (phase) {
        // Time alone never moves CONNECTING; only a success or failure does.
        ConnectionPhase.CONNECTING -> null
        // Lost at 10_000 and asked at 11_500 gives 500. Once the chip is visible this returns
        // null.
        ConnectionPhase.RECONNECTING, ConnectionPhase.OFFLINE ->
            (lostAtMs + HIDE_UNDER_MS - nowMs).takeIf { it > 0L }
        ConnectionPhase.CONNECTED ->
            recoveredAtMs?.let { (it + CONNECTED_SHOWN_MS - nowMs).takeIf { d -> d > 0L } }
    }

    /**
     * Switching between RECONNECTING and OFFLINE keeps the original lostAtMs, so the visible chip
     * never resets its timer.
     */
    fun failed(nowMs: Long, networkAvailable: Boolean): ConnectionSnapshot = copy(
        phase = if (networkAvailable) ConnectionPhase.RECONNECTING else ConnectionPhase.OFFLINE,
        lostAtMs = if (disconnected) lostAtMs else nowMs, // keep the *first* failure of the outage
        recoveredAtMs = null,
    )

    fun succeeded(nowMs: Long): ConnectionSnapshot {
        // Show "Connected" only when an honest outage (>= HIDE_UNDER_MS) just ended.
        val wasVisibleOutage = disconnected && nowMs - lostAtMs >= HIDE_UNDER_MS
        // A fresh snapshot zeroes lostAtMs. The next failure restamps it because CONNECTED is not
        // disconnected.
        return ConnectionSnapshot(
            phase = ConnectionPhase.CONNECTED,
            recoveredAtMs = if (wasVisibleOutage) nowMs else null,
        )
    }

    companion object {
        /** Sub-2-second hiccups never surface. */
        const val HIDE_UNDER_MS = 2_000L

        /** How long the "Connected" chip stays before fading. */
        const val CONNECTED_SHOWN_MS = 1_000L
    }
}
