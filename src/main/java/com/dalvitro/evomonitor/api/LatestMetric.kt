package com.dalvitro.evomonitor.api

/** One metric key's latest rollup and its fields. */
public data class LatestMetric(
    val metricKey: String,
    val rollupStart: String,
    val fields: Map<String, String>,
)
