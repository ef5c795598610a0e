package com.dalvitro.evomonitor.ui

/**
 * Секции настроек. [id] попадает в layout-json.
 */
enum class SettingsSection(val id: String) {
  ACCOUNT("account"),
  APP("app"),
  UPDATE("update"),
  SUPPORT("support"),
  /**
   * Its id is "about", not "info", in the layout JSON.
   */
  INFO("about"),
  LOGOUT("logout"),
}
