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
    val ScreenPadding = 16.dp
    val CardGap = 12.dp
    val CardRadius = 12.dp
    val CardPadding = 16.dp
    val CardItemGap = 12.dp
    val MinTarget = 48.dp
    val TopBarHeight = 56.dp
    val TabBarHeight = 80.dp
    val ActivePillWidth = 64.dp
    val ActivePillHeight = 32.dp
    val RowMinHeight = 56.dp
    val ButtonHeight = 48.dp
    val ButtonRadius = 28.dp
    val ContentMaxWidth = 720.dp
}
