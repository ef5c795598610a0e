package com.dalvitro.evomonitor.api

/** A typed page of events plus the cursor for the next page. */
data class EventsPage(
    val items: List<MonitorEvent>,
    val nextCursor: String?,
)
