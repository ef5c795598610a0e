package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

/// ターゲットの集計結果（API の電文形式）。
@Serializable
data class StatsWire(
    val targetId: String,
    val range: String = "",
    val generatedAt: String = "",
    val bucketMinutes: Int = 0,
    val uptimePercent: Double? = null,
    val series: List<SeriesWire> = emptyList(),
)
