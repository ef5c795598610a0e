package com.dalvitro.evomonitor.api

/** Latest metrics for a target. */
public data class Latest(
    val targetId: String,
    val generatedAt: String,
    val metrics: List<LatestMetric>,
)
