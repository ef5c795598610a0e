package com.dalvitro.evomonitor.api

/** 모니터 이벤트 하나. */
data class MonitorEvent(
    val eventId: String,
    val ruleId: String,
    val targetId: String,
    val metricKey: String,
    val severity: Int,
    val state: EventState,
    val occurrenceCount: Int,
    val openedAt: String,
    val lastSeenAt: String,
)
