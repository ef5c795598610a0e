package com.dalvitro.evomonitor.ui

/**
 * Which logout-confirm button a dialog press resolves to.
 */
enum class DialogChoice { CANCEL, CONFIRM }
