/*
 * Provides three small stateless composables that the screens share: a flat outlined card, a
 * tinted status icon beside a line of text, and a selectable chip. Each passes its modifier to its
 * outermost element, so the caller controls size, padding, clicks and test tags.
 */
package com.dalvitro.evomonitor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** The shared card: flat (no shadow), outlined, on the lowest surface container. */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The content goes straight into the Surface with no inner padding, so callers add their own,
    // as the screens do with Dimens.cardPadding.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

/** A status icon tinted with its [statusColor], followed by [text]. */
@Composable
fun StatusMark(status: StatusKind, text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null, so the icon is decorative and the text beside it carries the
        // meaning. The tint is picked from the system dark-mode setting on each composition.
        Icon(
            painter = painterResource(status.icon),
            contentDescription = null,
            tint = statusColor(status, isSystemInDarkTheme()),
            modifier = Modifier.size(16.dp),
        )
        Text(text = text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** One login environment chip. */
@Composable
fun EnvChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // selected only sets how the chip looks, so the chip toggles only when the caller changes that
    // value in onClick.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, modifier = modifier)
}
