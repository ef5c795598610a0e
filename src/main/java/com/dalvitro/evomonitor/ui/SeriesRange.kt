/*
 * Chart time ranges, each carrying its short wire string, such as "24h".
 */
package com.dalvitro.evomonitor.ui

enum class SeriesRange(val wire: String) {
  DAY("24h"),
  WEEK("7d"),
}
