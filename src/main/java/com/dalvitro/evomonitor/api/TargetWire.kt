/*
 * Serializable target record; fields besides targetId fall back to defaults when absent.
 */
package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

@Serializable
class TargetWire(
    val targetId: String,
    val state: String? = null,
    val lastObservedAt: String? = null,
    val collectionStale: Boolean = false,
    val openEventCount: Int = 0,
)
