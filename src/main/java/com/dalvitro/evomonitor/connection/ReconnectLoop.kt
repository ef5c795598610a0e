package com.dalvitro.evomonitor.connection

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The attempt loop, isolated from Android.
 *
 * Knows nothing about HTTP, Room or any API: the caller hands it a [sync] step and the loop answers
 * two questions — *when* does it try, and *what does the user see*?
 */
class ReconnectLoop(
    private val random: () -> Double,
    private val nowMs: () -> Long,
    private val networkAvailable: () -> Boolean,
) {
    private val _snapshot = MutableStateFlow(ConnectionSnapshot())
    val snapshot: StateFlow<ConnectionSnapshot> = _snapshot

    /**
     * Conflated, so a burst of network callbacks yields at most one early retry.
     */
    private val kicks = Channel<Unit>(Channel.CONFLATED)

    /**
     * kick() is called from the network callback thread while run() writes this.
     */
    @Volatile
    private var waitingToRetry = false

    /** Retry now instead of waiting out the delay. A no-op unless the loop is waiting after a failure. */
    fun kick() {
        // After a success this stays false, so a network change never shortens the steady
        // interval.
        if (waitingToRetry) kicks.trySend(Unit)
    }

    /**
     * Runs until cancelled. After a success the loop waits [steadyIntervalMs] (when positive), then
     * syncs again.
     */
    suspend fun run(sync: suspend () -> Boolean, steadyIntervalMs: Long) {
        var failures = 0
        while (true) {
            val ok = sync()
            // Drops a kick that arrived during sync so it cannot end the upcoming wait early.
            kicks.tryReceive() // a kick that raced the attempt is already satisfied
            val wait = if (ok) {
                failures = 0
                _snapshot.value = _snapshot.value.succeeded(nowMs())
                steadyIntervalMs
            } else {
                failures += 1
                _snapshot.value = _snapshot.value.failed(nowMs(), networkAvailable())
                // Set before sleeping so a kick during the delay is received.
                waitingToRetry = true
                // The first failure returns 0, so the retry is immediate with no wait.
                ReconnectPolicy.delayMs(failures, random)
            }
            if (wait > 0) {
                try {
                    withTimeoutOrNull(wait) { kicks.receive() }
                } finally {
                    // Also runs on cancellation, so a later kick is not queued for a loop that is
                    // gone.
                    waitingToRetry = false
                }
            } else {
                waitingToRetry = false
            }
        }
    }
}
