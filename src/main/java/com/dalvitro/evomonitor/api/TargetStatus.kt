/*
 * Bundles one target's state, last observation time, staleness flag and open event count.
 */
package com.dalvitro.evomonitor.api

data class TargetStatus(
    val targetId: String,
    val state: TargetState,
    val lastObservedAt: String?,
    val collectionStale: Boolean,
    val openEventCount: Int,
)
