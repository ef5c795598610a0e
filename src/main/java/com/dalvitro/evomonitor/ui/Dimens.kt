package com.dalvitro.evomonitor.ui

import androidx.compose.ui.unit.dp

/**
 * Raw layout dimensions: min-heights, radii, paddings and max widths.
 */
object Dimens {
    /**
     * TopBarHeight, TabBarHeight, the pill, contentMaxWidth, RowMinHeight and the button values
     * equal the LayoutDeclaration constants; keep both in step.
     */
    val screenPadding = 16.dp
    val cardGap = 12.dp
    val cardRadius = 12.dp
    val cardPadding = 16.dp
    val CardItemGap = 12.dp
    val minTarget = 48.dp
    val TopBarHeight = 56.dp
    val TabBarHeight = 80.dp
    val ActivePillWidth = 64.dp
    val ActivePillHeight = 32.dp
    val RowMinHeight = 56.dp
    val ButtonHeight = 48.dp
    val buttonRadius = 28.dp
    val contentMaxWidth = 720.dp
}
