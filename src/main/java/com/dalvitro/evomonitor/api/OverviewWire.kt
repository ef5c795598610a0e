/*
 * Serializable overview snapshot: a timestamp string, open event count and target wire entries.
 */
package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

@Serializable
class OverviewWire(
    val generatedAt: String,
    val openEventCount: Int,
    val targets: List<TargetWire>,
)
