/*
 * Converts API state strings into enum entries by scanning every entry for an exact wire match.
 */
package com.dalvitro.evomonitor.api

/// ターゲットの状態。`wire` は API 上の文字列表現で、該当しない値は UNKNOWN になる。
enum class TargetState(val wire: String) {
    NORMAL("normal"),
    ATTENTION("attention"),
    DANGER("danger"),
    UNKNOWN("");

    companion object {
        /**
         * Comparison is case-sensitive, so "Danger" yields UNKNOWN.
         */
        fun of(wire: String?): TargetState =
            entries.firstOrNull { it.wire.isNotEmpty() && it.wire == wire } ?: UNKNOWN
    }
}
