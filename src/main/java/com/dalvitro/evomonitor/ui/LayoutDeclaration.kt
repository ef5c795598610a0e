package com.dalvitro.evomonitor.ui

/**
 * App layout declaration values: 3-tab bottom nav, no rail.
 * `json()` renders them as the app-layout anchor JSON.
 */
object LayoutDeclaration {
    /**
     * These are the same numbers as Dimens, kept as plain Ints so json() can interpolate them.
     * json() is assembled by hand, so braces and commas must stay balanced when editing.
     */
    const val TOPBAR_HEIGHT = 56
    /**
     * Must equal NavLayout.MOBILE_TABS.
     */
    const val TABS_COUNT = 3
    const val TABS_HEIGHT = 80
    const val ACTIVE_PILL_WIDTH = 64
    const val ACTIVE_PILL_HEIGHT = 32
    const val CONTENT_MAX_WIDTH = 720
    const val ROW_MIN_HEIGHT = 56
    const val BUTTON_HEIGHT = 48
    const val BUTTON_RADIUS = 28

    /**
     * The app layout anchors as a JSON literal.
     */
    fun json(): String =
        """{"topbar": {"height": $TOPBAR_HEIGHT, "titleAlign": "start", "back": "icon", "actionsMax": 1}""" +
            """, "tabs": {"count": $TABS_COUNT, "last": "settings", "activeStyle": "pill", "height": $TABS_HEIGHT""" +
            ", \"activePill\": [" + ACTIVE_PILL_WIDTH + ", " + ACTIVE_PILL_HEIGHT + "]}" +
            """, "rail": null""" +
            """, "content": {"maxWidth": $CONTENT_MAX_WIDTH}""" +
            """, "row": {"minHeight": $ROW_MIN_HEIGHT}""" +
            """, "button": {"primary": {"height": $BUTTON_HEIGHT, "radius": $BUTTON_RADIUS}, "secondary": "outline"}""" +
            """, "state": {"empty": "icon-circle-title-desc", "error": "icon-message-auto-reconnect", "loading": "center-progress-text"}""" +
            ", \"shadow\": \"none\"}"
}
