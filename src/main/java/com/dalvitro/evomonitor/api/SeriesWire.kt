/*
 * Describes one metric series for kotlinx serialization; when field, levels or points are missing
 * from input, they decode to their defaults.
 */
package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

@Serializable
class SeriesWire(
    val metricKey: String,
    val field: String = "",
    val levels: List<String>? = null,
    val points: List<SeriesPointWire> = emptyList(),
)
