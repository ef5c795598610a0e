/*
 * Wire snapshot holding a target id, its generation timestamp as text, and its list of metrics.
 */
package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

@Serializable
internal class LatestWire(
    val targetId: String,
    val generatedAt: String,
    val metrics: List<MetricWire>,
)
