/*
 * Decodes one raw stats point; a missing t becomes empty, and v and level become null.
 */
package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

@Serializable
class SeriesPointWire(
    val t: String = "",
    val v: String? = null,
    val level: Int? = null,
)
