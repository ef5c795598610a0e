/*
 * Serializable peer record whose fields other than peerId have defaults, so input lacking those
 * keys still decodes.
 */
package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

@Serializable
class PeerWire(
    val peerId: String,
    val connection: String? = null,
    val checkedAt: String = "",
    val lastOkAt: String? = null,
    val openEventCount: Int? = null,
    val targets: List<TargetWire>? = null,
)
