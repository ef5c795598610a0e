/*
 * Groups a target's series for one range with its bucket size and generation time; uptimePercent
 * may be null.
 */
package com.dalvitro.evomonitor.api

data class Stats(
    val targetId: String,
    val range: String,
    val generatedAt: String,
    val bucketMinutes: Int,
    val uptimePercent: Double?,
    val series: List<Series>,
)
