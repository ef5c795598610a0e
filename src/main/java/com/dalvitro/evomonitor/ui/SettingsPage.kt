package com.dalvitro.evomonitor.ui

/** Экраны внутри вкладки настроек. */
private enum class SettingsPage { MAIN, VERSION, LICENSES }
