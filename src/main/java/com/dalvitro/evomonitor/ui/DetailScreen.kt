/*
 * Renders the open target's detail from the monitor.detail flow: a back button, the target id and
 * state, a metrics block, then the uptime charts. The screen only reads that state and calls back
 * through closeDetail and setSeriesRange. Whenever the flow emits, the whole list is composed
 * again.
 */
package com.dalvitro.evomonitor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Detail of the open target: its latest metrics, then the charts. Nothing is composed once the
 * detail is closed.
 */
@Composable
fun DetailScreen(monitor: MonitorModel) {
    val detail by monitor.detail.collectAsState()
    // The early return comes before LazyColumn, so every item below works with a non-null state.
    val state = detail ?: return
    // Both missing latest data and a latest with no metrics become an empty list, so the branch
    // below treats them the same way.
    val metrics = state.latest?.metrics.orEmpty()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.cardGap),
    ) {
        item {
            // The heightIn floor keeps the button at least Dimens.minTarget tall as a touch
            // target, and the tag lets UI tests find it.
            TextButton(
                onClick = monitor::closeDetail,
                modifier = Modifier.heightIn(min = Dimens.minTarget).testTag("detail-back"),
            ) { Text(Copy.BACK) }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(state.target.targetId, style = MaterialTheme.typography.titleLarge)
                StatusMark(statusKind(state.target.state), "${Copy.STATE}: ${Copy.targetState(state.target.state)}")
            }
        }
        item { Text(Copy.DETAIL_METRICS, style = MaterialTheme.typography.titleMedium) }
        // A failure shows above whatever latest metrics were loaded before it.
        if (state.failed) item { Text(Copy.LOAD_FAILED, color = MaterialTheme.colorScheme.error) }
        when {
            // The branches are checked in order. Loaded metrics win over loading, so a reload does
            // not hide them. Loading with no metrics shows the loading line. The no-metrics text
            // shows only when no failure line is already shown. For example, failed=true and
            // loading=false with no metrics shows only the failure text.
            metrics.isNotEmpty() -> item {
                AppCard(modifier = Modifier.fillMaxWidth().testTag("detail-metrics")) {
                    Column(
                        modifier = Modifier.padding(Dimens.cardPadding),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Each metric shows its key, then one "key: value" line per field, in the
                        // order fields yields them.
                        metrics.forEach { metric ->
                            Text(metric.metricKey, style = MaterialTheme.typography.titleSmall)
                            metric.fields.forEach { (key, value) -> Text("$key: $value") }
                        }
                    }
                }
            }
            state.loading -> item { Text(Copy.LOADING, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            !state.failed -> item {
                Text(Copy.DETAIL_NO_METRICS, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The charts are appended to this same list in every case, even while metrics are loading
        // or have failed.
        uptimeItems(state.series, monitor::setSeriesRange)
    }
}
