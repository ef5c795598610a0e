package com.dalvitro.evomonitor.ui

import androidx.compose.ui.unit.dp

/**
 * Raw layout dimensions: min-heights, radii, paddings and max widths.
 */
object Dimens {
    /**
     * TopBarHeight, TabBarHeight, the pill, ContentMaxWidth, RowMinHeight and the button values
     * equal the LayoutDeclaration constants; keep both in step.
     */
    val screenPadding = 16.dp
    val cardGap = 12.dp
    val cardRadius = 12.dp
    val cardPadding = 16.dp
    val cardItemGap = 12.dp
    val minTarget = 48.dp
    val topBarHeight = 56.dp
    val tabBarHeight = 80.dp
    val activePillWidth = 64.dp
    val activePillHeight = 32.dp
    val rowMinHeight = 56.dp
    val buttonHeight = 48.dp
    val buttonRadius = 28.dp
    val contentMaxWidth = 720.dp
}
