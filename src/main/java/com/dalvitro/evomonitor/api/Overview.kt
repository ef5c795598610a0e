package com.dalvitro.evomonitor.api

/** 통계 개요. */
data class Overview(
    val generatedAt: String,
    val openEventCount: Int,
    val targets: List<TargetStatus>,
)
