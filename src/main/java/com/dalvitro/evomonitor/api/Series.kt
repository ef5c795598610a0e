package com.dalvitro.evomonitor.api

/**
 * stats の系列。値は文字列のまま保持する。
 */
data class Series(
    val metricKey: String,
    val field: String,
    /** レベル名の一覧。無い場合は null。 */
    val levels: List<String>?,
    val points: List<SeriesPoint>,
)
