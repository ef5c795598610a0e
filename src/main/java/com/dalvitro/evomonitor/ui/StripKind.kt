package com.dalvitro.evomonitor.ui

import androidx.annotation.StringRes
import com.dalvitro.evomonitor.R

/** Вид куска полосы: работает, упал или записи нет. */
enum class StripKind(val status: StatusKind, @StringRes val label: Int) {
  /**
   * Each kind takes its icon from the matching StatusKind.
   */
  UP(StatusKind.NORMAL, R.string.chart_up),
  DOWN(StatusKind.DANGER, R.string.chart_down),
  MISSING(StatusKind.UNKNOWN, R.string.chart_noRecord),
}
