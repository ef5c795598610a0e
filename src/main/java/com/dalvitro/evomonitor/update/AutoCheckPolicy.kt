package com.dalvitro.evomonitor.update

/**
 * Pure decision for the background update checker. Either the
 * user has never checked, the device clock was rewound (so the stamp looks
 * from the future), or at least a full interval has elapsed.
 */
object AutoCheckPolicy {
    /** Six hours between background checks. */
    const val INTERVAL_MILLIS: Long = 6 * 60 * 60 * 1000L

    /**
     * With the last check at 0, now = 21_600_000 is due but 21_599_999 is not. Any now earlier
     * than the stamp is also due.
     */
    fun due(lastCheckMillis: Long?, nowMillis: Long): Boolean =
        lastCheckMillis == null ||
            nowMillis < lastCheckMillis ||
            nowMillis - lastCheckMillis >= INTERVAL_MILLIS
}
