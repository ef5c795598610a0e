package com.dalvitro.evomonitor.ui

import com.dalvitro.evomonitor.api.MonitorEvent

/**
 * Events-tab state.
 */
data class EventsState(
    // Default: open events only
    val openOnly: Boolean = true,
    val items: List<MonitorEvent> = emptyList(),
    val nextCursor: String? = null,
    val loaded: Boolean = false,
    val failed: Boolean = false,
    val loading: Boolean = false
)
