/*
 * One peer's connection, check times, and optional open event count and target statuses.
 */
package com.dalvitro.evomonitor.api

data class Peer(
    val peerId: String,
    val connection: Connection,
    val checkedAt: String,
    val lastOkAt: String?,
    val openEventCount: Int?,
    val targets: List<TargetStatus>?,
)
