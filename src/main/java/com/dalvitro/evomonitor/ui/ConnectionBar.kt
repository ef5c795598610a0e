package com.dalvitro.evomonitor.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalvitro.evomonitor.connection.ConnectionLabel
import com.dalvitro.evomonitor.connection.ConnectionSnapshot
import kotlinx.coroutines.delay

/**
 * The connection state of the stream shown as a status label in a single
 * row. Rendering only; which [ConnectionLabel] applies is decided by
 * [ConnectionSnapshot]. Nothing is shown until the first label is known.
 */
@Composable
fun ConnectionBar(
    snapshot: ConnectionSnapshot,
    nowMs: () -> Long = System::currentTimeMillis,
) {
    // The label is recomputed by a launched effect that sleeps exactly until
    // the snapshot's next time-driven change — no periodic polling.
    var label by remember { mutableStateOf<ConnectionLabel?>(null) }
    // The effect is keyed on the snapshot, so a new snapshot cancels this loop and starts a fresh
    // one.
    LaunchedEffect(snapshot) {
        while (true) {
            label = snapshot.label(nowMs())
            // `null` means no further time-driven change, so the loop ends and keeps the last
            // label.
            val delay = snapshot.nextChangeInMs(nowMs()) ?: break
            delay(delay)
        }
    }
    // Until the first label is computed this returns early and nothing is composed.
    val shown = label ?: return
    // This `when` is exhaustive, so each new [ConnectionLabel] needs its own kind and text mapping
    // here.
    val (kind, text) = when (shown) {
        ConnectionLabel.CONNECTING -> StatusKind.UNKNOWN to Copy.CONNECTION_CONNECTING
        ConnectionLabel.RECONNECTING -> StatusKind.ATTENTION to Copy.CONNECTION_RECONNECTING
        ConnectionLabel.OFFLINE -> StatusKind.NO_CONNECTION to Copy.CONNECTION_OFFLINE
        ConnectionLabel.CONNECTED -> StatusKind.NORMAL to Copy.CONNECTION_CONNECTED
    }
    StatusMark(
        kind,
        text,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.screenPadding, vertical = 4.dp)
            // Polite live region so assistive tech announces later label
            // changes.
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag("connection-bar"),
    )
}
