/*
 * Calls the update model's onStarted, then runs the monitor sync through graph.connection with
 * REFRESH_INTERVAL_MS.
 */
package com.dalvitro.evomonitor.ui

import com.dalvitro.evomonitor.AppGraph
import com.dalvitro.evomonitor.update.UpdateModel

internal class SignedSync(
    private val update: UpdateModel,
    private val graph: AppGraph,
    private val monitor: MonitorModel,
) {
  suspend operator fun invoke() {
    update.onStarted()
    graph.connection.run(MonitorSyncFunction(monitor), REFRESH_INTERVAL_MS)
  }
}
