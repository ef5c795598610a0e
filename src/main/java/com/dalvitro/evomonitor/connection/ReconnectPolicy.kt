package com.dalvitro.evomonitor.connection

import kotlin.math.min

/**
 * The retry schedule. Pure, so it is tested without a clock or a network.
 *
 * Base delay doubles per consecutive failure — 1, 2, 4, 8, 16, then 30 seconds flat — and each sleep is
 * jittered into [80 %, 120 %].
 *
 * No retry limit.
 */
object ReconnectPolicy {
    const val MAX_DELAY_MS = 30_000L

    /** Failure #1 (and below) retries instantly; #2 and onward back off. */
    fun baseDelayMs(retry: Int): Long {
        if (retry <= 1) return 0L
        val step = retry - 2
        // Steps 0 to 4 give 1_000 up to 16_000. Stopping at 5 keeps the shift from growing
        // unbounded for large retry counts.
        return if (step < 5) min(1_000L shl step, MAX_DELAY_MS) else MAX_DELAY_MS
    }

    /** The sleep before attempt number [retry] + 1. [random] returns a value in [0, 1]. */
    fun delayMs(retry: Int, random: () -> Double): Long {
        val base = baseDelayMs(retry)
        if (base == 0L) return 0L
        val r = random().coerceIn(0.0, 1.0)
        // With a base of 16_000, low is 12_800 and span is 6_400, so the sleep falls between
        // 12_800 and 19_200. A base of 30_000 gives 24_000 to 36_000, which is then clamped.
        val low = 8L * base / 10L
        val span = 4L * base / 10L
        // Can slightly exceed MAX after jitter; the cap is a ceiling, so clamp it.
        return min((span * r).toLong() + low, MAX_DELAY_MS)
    }
}
