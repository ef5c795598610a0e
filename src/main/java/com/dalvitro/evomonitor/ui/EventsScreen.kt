/*
 * Shows the events state from monitor.events: two filter chips, an optional failure line, the
 * events or a placeholder, and a load-more button. A chip tap calls refreshEvents with the chosen
 * filter, and the button calls loadMoreEvents. The screen only reads the state those calls update
 * through the flow. EventCard draws each event inside an AppCard, using StatusMark for its state.
 */
package com.dalvitro.evomonitor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dalvitro.evomonitor.api.MonitorEvent

/**
 * Events tab: open-only or all events, newest page first, with a button that loads the next page
 * while the server reports a cursor.
 */
@Composable
fun EventsScreen(monitor: MonitorModel) {
    val events by monitor.events.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.cardGap),
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips are opposite views of the one openOnly flag, so exactly one is
                // selected. Tapping the chip that is already selected still calls refreshEvents,
                // so it acts as a reload.
                FilterChip(
                    selected = events.openOnly,
                    onClick = { monitor.refreshEvents(openOnly = true) },
                    label = { Text(Copy.EVENTS_OPEN_ONLY) },
                    modifier = Modifier.testTag("events-open-only"),
                )
                FilterChip(
                    selected = !events.openOnly,
                    onClick = { monitor.refreshEvents(openOnly = false) },
                    label = { Text(Copy.EVENTS_ALL) },
                    modifier = Modifier.testTag("events-all"),
                )
            }
        }
        // A failed load keeps the events already shown, so the failure shows above them.
        if (events.failed) item { Text(Copy.LOAD_FAILED, color = MaterialTheme.colorScheme.error) }
        when {
            // Order matters here. Events already shown win over loading. The loading line shows
            // before the first load completes, or during a load while nothing is shown. The empty
            // text needs loaded, not loading and not failed. For example, loaded=true,
            // loading=false and failed=true with no items shows only the failure line.
            events.items.isNotEmpty() -> items(events.items) { event -> EventCard(event) }
            !events.loaded || events.loading -> item {
                Text(Copy.LOADING, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            !events.failed -> item { Text(Copy.EVENTS_EMPTY, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Disabled while loading, so a page is not asked for twice.
        if (events.nextCursor != null) {
            item {
                // While a page is being fetched, the label also switches to the loading text.
                OutlinedButton(
                    onClick = monitor::loadMoreEvents,
                    modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.minTarget).testTag("events-more"),
                    enabled = !events.loading,
                ) { Text(if (events.loading) Copy.LOADING else Copy.EVENTS_MORE) }
            }
        }
    }
}

/** One event: state, target and metric, severity, occurrences, and when it opened and was last seen. */
@Composable
private fun EventCard(event: MonitorEvent) {
    // The tag is built from eventId, so tests can find each card by its event. items(events.items)
    // passes no key, so rows are tracked by position.
    AppCard(modifier = Modifier.fillMaxWidth().testTag("event-${event.eventId}")) {
        Column(
            modifier = Modifier.padding(Dimens.cardPadding),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("${event.targetId} · ${event.metricKey}", style = MaterialTheme.typography.titleSmall)
            StatusMark(statusKind(event.state), Copy.eventState(event.state))
            Text("${Copy.severity(event.severity)} · ${Copy.occurrences(event.occurrenceCount)}")
            // Both times are formatted by Copy.timeText and joined by an en dash, opened time
            // first.
            Text(
                text = "${Copy.timeText(event.openedAt)} – ${Copy.timeText(event.lastSeenAt)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
