/*
 * Wraps MonitorModel.syncAll as a suspend function value that returns its Boolean result.
 */
package com.dalvitro.evomonitor.ui

internal class MonitorSyncFunction(private val receiver: MonitorModel) : suspend () -> Boolean {
  override suspend fun invoke(): Boolean = receiver.syncAll()
}
