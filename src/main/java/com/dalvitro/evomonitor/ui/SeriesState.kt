package com.dalvitro.evomonitor.ui

import com.dalvitro.evomonitor.api.Stats

/** Состояние графика. */
data class SeriesState(
    val range: SeriesRange = SeriesRange.DAY,
    val stats: Stats? = null,
    val loading: Boolean = true,
    val failed: Boolean = false,
)
