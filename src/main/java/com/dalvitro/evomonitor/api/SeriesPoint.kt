/*
 * Holds one parsed stats point, with v always held as text.
 */
package com.dalvitro.evomonitor.api

data class SeriesPoint(
    val t: String,
    /** 値の文字列表現。無い場合は空文字列。 */
    val v: String,
    /** レベル。無い場合は null。 */
    val level: Int?,
)
