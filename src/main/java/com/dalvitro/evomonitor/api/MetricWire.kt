/*
 * One metric rollup; fields defaults to an empty JSON object, so a payload that omits it still
 * decodes.
 */
package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal class MetricWire(
    val metricKey: String,
    val rollupStart: String,
    val fields: JsonObject = JsonObject(emptyMap()),
)
