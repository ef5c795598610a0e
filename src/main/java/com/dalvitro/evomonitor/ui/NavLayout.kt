package com.dalvitro.evomonitor.ui

/**
 * Navigation render constants. Layout dimensions live in
 * `LayoutDeclaration`; this object only holds the render switches.
 */
object NavLayout {
    // Settings is the last tab
    const val SETTINGS_LAST = true

    const val ACTIVE_COLOR = "brand"

    const val HEADER_SETTINGS_BUTTON = false

    const val HEADER_ACCOUNT_BUTTON = false

    const val ICONS = "material-symbols-outlined"

    /**
     * Three mobile tabs, matching LayoutDeclaration.TABS_COUNT, with settings last.
     */
    const val MOBILE_TABS = 3
}
