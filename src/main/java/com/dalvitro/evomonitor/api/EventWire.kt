package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

/**
 * A single event as it sits on the wire, owned by the API layer.
 * [state] is optional; an absent value decodes as null.
 */
@Serializable
class EventWire(
    val eventId: String,
    val ruleId: String,
    val targetId: String,
    val metricKey: String,
    val severity: Int,
    val state: String? = null,
    val occurrenceCount: Int = 1,
    val openedAt: String,
    val lastSeenAt: String,
)
