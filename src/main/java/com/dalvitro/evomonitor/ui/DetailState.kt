package com.dalvitro.evomonitor.ui

import com.dalvitro.evomonitor.api.Latest
import com.dalvitro.evomonitor.api.TargetStatus

/**
 * State backing the detail screen.
 *
 * `loading`/`failed` stay separate from `latest`/`series`, so a failure can
 * be shown as a flag over the current content rather than replacing it.
 */
data class DetailState(
    /** Which target is shown; may be `null`. */
    val peerId: String?,
    /** The target's status as shown in the list entry. */
    val target: TargetStatus,
    /** The target's own reported latest, if known. */
    val latest: Latest? = null,
    /** True while the data is still loading. */
    val loading: Boolean = true,
    /** An explicit failure after a completed attempt. */
    val failed: Boolean = false,
    val series: SeriesState = SeriesState(),
)
