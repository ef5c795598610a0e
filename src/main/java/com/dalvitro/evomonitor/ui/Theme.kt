package com.dalvitro.evomonitor.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitro.evomonitor.api.Connection
import com.dalvitro.evomonitor.api.EventState
import com.dalvitro.evomonitor.api.TargetState

/**
 * Light colour scheme. Roles not listed here keep the Material defaults.
 */
val LightColors = lightColorScheme(
    primary = Color(0xFF14171A),
    onPrimary = Color(0xFFFAFBFC),
    primaryContainer = Color(0xFFE3E9F0),
    onPrimaryContainer = Color(0xFF14171A),
    secondary = Color(0xFF565E66),
    onSecondary = Color(0xFFFAFBFC),
    secondaryContainer = Color(0xFFE8ECF0),
    onSecondaryContainer = Color(0xFF14171A),
    tertiary = Color(0xFFA5342D),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFF6DEDB),
    onTertiaryContainer = Color(0xFF3F0F0C),
    error = Color(0xFFA5342D),
    onError = Color(0xFFFFFFFF),
    background = Color(0xFFFAFBFC),
    onBackground = Color(0xFF14171A),
    surface = Color(0xFFFAFBFC),
    onSurface = Color(0xFF14171A),
    surfaceVariant = Color(0xFFDFE4E9),
    onSurfaceVariant = Color(0xFF565E66),
    outline = Color(0xFF8A939C),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF1F3F5),
    surfaceContainer = Color(0xFFECEFF2),
    surfaceContainerHigh = Color(0xFFE6EAEE),
    surfaceContainerHighest = Color(0xFFDFE4E9)
)

/**
 * Dark colour scheme. Roles not listed here keep the Material defaults.
 */
val DarkColors = darkColorScheme(
    primary = Color(0xFFEEF1F4),
    onPrimary = Color(0xFF0F1215),
    primaryContainer = Color(0xFF27313B),
    onPrimaryContainer = Color(0xFFEEF1F4),
    secondary = Color(0xFFA3ABB3),
    onSecondary = Color(0xFF0F1215),
    secondaryContainer = Color(0xFF2A3037),
    onSecondaryContainer = Color(0xFFEEF1F4),
    tertiary = Color(0xFFE58A84),
    onTertiary = Color(0xFF410005),
    tertiaryContainer = Color(0xFF4F1A17),
    onTertiaryContainer = Color(0xFFF6DEDB),
    error = Color(0xFFE58A84),
    onError = Color(0xFF601410),
    background = Color(0xFF0F1215),
    onBackground = Color(0xFFEEF1F4),
    surface = Color(0xFF0F1215),
    onSurface = Color(0xFFEEF1F4),
    surfaceVariant = Color(0xFF343B43),
    onSurfaceVariant = Color(0xFFA3ABB3),
    outline = Color(0xFF78828C),
    surfaceContainerLowest = Color(0xFF0A0D10),
    surfaceContainerLow = Color(0xFF1A1E23),
    surfaceContainer = Color(0xFF1F242A),
    surfaceContainerHigh = Color(0xFF2A3037),
    surfaceContainerHighest = Color(0xFF343B43)
)

/**
 * Uniform corner radii as a Material [Shapes] set,
 * applied globally on the [androidx.compose.material3.MaterialTheme].
 */
val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(Dimens.cardRadius),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/** Rounded corner shape for buttons. */
val buttonShape: Shape = RoundedCornerShape(Dimens.buttonRadius)

/**
 * Type scale: same Material3 structure (no custom fonts) with semibold
 * headline/title weights and a touch of letter-spacing for large labels.
 */
private val BaseTypography: Typography = Typography()

/**
 * Styles not passed here keep the Material defaults. The overridden ones copy the default style,
 * so size and line height stay as Material sets them.
 */
val AppTypography = Typography(
    headlineSmall = BaseTypography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
    titleLarge = BaseTypography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = BaseTypography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    labelLarge = BaseTypography.labelLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.1.sp)
)

/**
 * Maps a status [TargetState] to its display [StatusKind].
 */
fun statusKind(s: TargetState): StatusKind = when (s) {
    // TargetState maps one-to-one onto the StatusKind of the same name.
    TargetState.NORMAL -> StatusKind.NORMAL
    TargetState.ATTENTION -> StatusKind.ATTENTION
    TargetState.DANGER -> StatusKind.DANGER
    TargetState.UNKNOWN -> StatusKind.UNKNOWN
}

/**
 * Maps an [EventState] to its display [StatusKind]:
 * OPEN → ATTENTION, MERGED → UNKNOWN, RESOLVED → NORMAL, UNKNOWN → UNKNOWN.
 */
fun statusKind(s: EventState): StatusKind = when (s) {
    // An open event shows as ATTENTION, never DANGER, and a merged event gets the neutral UNKNOWN
    // colour rather than NORMAL.
    EventState.OPEN -> StatusKind.ATTENTION
    EventState.MERGED -> StatusKind.UNKNOWN
    EventState.RESOLVED -> StatusKind.NORMAL
    EventState.UNKNOWN -> StatusKind.UNKNOWN
}

/**
 * Maps a server [Connection] status to its connection [StatusKind].
 */
fun statusKind(c: Connection): StatusKind = when (c) {
    // Each failure keeps its own kind instead of collapsing into DANGER, so it gets a distinct
    // colour in statusColor.
    Connection.CONNECTED -> StatusKind.NORMAL
    Connection.NO_CONNECTION -> StatusKind.NO_CONNECTION
    Connection.AUTH_FAILED -> StatusKind.AUTH_FAILED
    Connection.BAD_RESPONSE -> StatusKind.BAD_RESPONSE
    Connection.UNKNOWN -> StatusKind.UNKNOWN
}

/** Accent colour for a [StatusKind], with a lighter variant for the dark theme. */
fun statusColor(kind: StatusKind, darkTheme: Boolean): Color = when (kind) {
    // There is no else branch, so a new StatusKind must be given both colours here before this
    // compiles.
    StatusKind.NORMAL -> Color(if (darkTheme) 0xFF7FC09A else 0xFF2F6B4A)
    StatusKind.ATTENTION -> Color(if (darkTheme) 0xFFD4A95E else 0xFF8A5A12)
    // These are the same values as the schemes' error colour, so DANGER matches error styling in
    // each theme.
    StatusKind.DANGER -> Color(if (darkTheme) 0xFFE58A84 else 0xFFA5342D)
    // These equal the schemes' secondary colour, keeping UNKNOWN in the app's neutral grey.
    StatusKind.UNKNOWN -> Color(if (darkTheme) 0xFFA3ABB3 else 0xFF565E66)
    StatusKind.NO_CONNECTION -> Color(if (darkTheme) 0xFFC6C7CB else 0xFF46474B)
    StatusKind.AUTH_FAILED -> Color(if (darkTheme) 0xFFE0B0FF else 0xFF7B2FA0)
    StatusKind.BAD_RESPONSE -> Color(if (darkTheme) 0xFF7FD8E6 else 0xFF0B6B7A)
}

/**
 * App Material 3 theme with system light/dark detection, the app type scale,
 * a global set of shape scales, and a local content colour so inherited text
 * defaults to the scheme's onBackground colour.
 */
@Composable
fun EvoMonitorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The same scheme feeds both MaterialTheme and the content colour below, so the two never
    // disagree on light or dark mode.
    val scheme = if (darkTheme) DarkColors else LightColors
    MaterialTheme(
        colorScheme = scheme,
        shapes = AppShapes,
        typography = AppTypography,
    ) {
        // MaterialTheme alone leaves LocalContentColor at its Compose default (black), so text
        // drawn outside a Surface would be black even on the dark background. Providing it inside
        // MaterialTheme makes such text follow the scheme's onBackground.
        CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content)
    }
}
