package com.dalvitro.evomonitor.ui

/** Непрерывный кусок полосы одного вида. */
data class StripSegment(val kind: StripKind, val startIndex: Int, val count: Int)
