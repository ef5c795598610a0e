package com.dalvitro.evomonitor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dalvitro.evomonitor.api.Peer
import com.dalvitro.evomonitor.api.TargetStatus

/**
 * Home tab: the federated peers, then this server's targets. Tapping any target opens its detail,
 * with the peer it belongs to (null for this server).
 */
@Composable
fun HomeScreen(monitor: MonitorModel) {
    val home by monitor.home.collectAsState()
    val federated = home.federated
    val overview = home.overview
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.cardGap),
    ) {
        // With nothing loaded yet a single line stands in for both sections. Before the first
        // refresh and during a retry it reads as loading.
        if (federated == null && overview == null) {
            item {
                if (home.failed && !home.loading) {
                    Text(Copy.LOAD_FAILED, color = MaterialTheme.colorScheme.error)
                } else {
                    Text(Copy.LOADING, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            return@LazyColumn
        }
        // A failed refresh keeps the last loaded data, so the failure shows above it.
        if (home.failed) item { Text(Copy.LOAD_FAILED, color = MaterialTheme.colorScheme.error) }
        if (federated != null) {
            item { Text(Copy.SERVER_LABEL, style = MaterialTheme.typography.titleMedium) }
            if (federated.peers.isEmpty()) {
                item { Text(Copy.NO_PEERS, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(federated.peers) { peer -> PeerCard(peer) { target -> monitor.openDetail(peer.peerId, target) } }
        }
        if (overview != null) {
            item { Text(Copy.THIS_SERVER, style = MaterialTheme.typography.titleMedium) }
            if (overview.targets.isEmpty()) {
                item { Text(Copy.NO_COLLECTION, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(overview.targets) { target ->
                TargetCard(target, "home-target-${target.targetId}") { monitor.openDetail(null, target) }
            }
        }
    }
}

/** One peer: its connection, last OK time, open event count when known, and its own targets. */
@Composable
private fun PeerCard(peer: Peer, onTarget: (TargetStatus) -> Unit) {
    AppCard(modifier = Modifier.fillMaxWidth().testTag("home-peer-${peer.peerId}")) {
        Column(
            modifier = Modifier.padding(Dimens.cardPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(peer.peerId, style = MaterialTheme.typography.titleSmall)
            StatusMark(statusKind(peer.connection), Copy.connection(peer.connection))
            Text(Copy.lastOk(peer.lastOkAt), style = MaterialTheme.typography.bodyMedium)
            peer.openEventCount?.let { Text("${Copy.OPEN_EVENTS}: $it", style = MaterialTheme.typography.bodyMedium) }
            peer.targets?.forEach { target ->
                TargetCard(target, "home-peer-${peer.peerId}-target-${target.targetId}") { onTarget(target) }
            }
        }
    }
}

/** One target: state, whether collection is stale, last observation and open events. */
@Composable
private fun TargetCard(target: TargetStatus, tag: String, onClick: () -> Unit) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag(tag)
                .padding(Dimens.cardPadding),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(target.targetId, style = MaterialTheme.typography.titleSmall)
            StatusMark(statusKind(target.state), "${Copy.STATE}: ${Copy.targetState(target.state)}")
            Text("${Copy.COLLECTION}: ${if (target.collectionStale) Copy.STALE else Copy.NOT_STALE}")
            Text("${Copy.LAST_OBSERVED}: ${target.lastObservedAt?.let { Copy.timeText(it) } ?: Copy.NEVER_OBSERVED}")
            Text("${Copy.OPEN_EVENTS}: ${target.openEventCount}")
        }
    }
}
