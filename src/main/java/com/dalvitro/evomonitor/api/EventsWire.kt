package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

/**
 * The events wire body: a page of events plus the cursor for the next page.
 */
@Serializable
class EventsWire(
    val items: List<EventWire>,
    val nextCursor: String? = null,
)
