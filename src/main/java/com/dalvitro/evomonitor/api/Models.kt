package com.dalvitro.evomonitor.api

import kotlinx.serialization.json.Json

/** Tolerant JSON for decoding: unknown fields are ignored and missing nullable fields read as null. */
internal val readJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * Wire fields map one-to-one, except the raw state value, which is converted through
 * TargetState.of.
 */
internal fun TargetWire.toModel(): TargetStatus =
    TargetStatus(
        targetId = targetId,
        state = TargetState.of(state),
        lastObservedAt = lastObservedAt,
        collectionStale = collectionStale,
        openEventCount = openEventCount,
    )
