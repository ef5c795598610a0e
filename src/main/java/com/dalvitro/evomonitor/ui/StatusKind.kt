/*
 * Maps each status kind to a drawable icon resource. StripKind uses NORMAL, DANGER and UNKNOWN for
 * its chart strip pieces.
 */
package com.dalvitro.evomonitor.ui

import androidx.annotation.DrawableRes
import com.dalvitro.evomonitor.R

/** Виды состояния с иконками. */
enum class StatusKind(@DrawableRes val icon: Int) {
  NORMAL(R.drawable.ic_status_ok),
  ATTENTION(R.drawable.ic_status_attention),
  DANGER(R.drawable.ic_status_danger),
  UNKNOWN(R.drawable.ic_status_unknown),
  NO_CONNECTION(R.drawable.ic_status_offline),
  AUTH_FAILED(R.drawable.ic_status_auth),
  BAD_RESPONSE(R.drawable.ic_status_bad),
}
