/*
 * The three top-level tabs: home, events and settings.
 */
package com.dalvitro.evomonitor.ui

enum class Tab {
  HOME,
  EVENTS,
  SETTINGS,
}
