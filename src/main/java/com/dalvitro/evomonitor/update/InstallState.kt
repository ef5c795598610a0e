/*
 * Closed set of update-installation states, so a `when` over them needs no else branch.
 */
package com.dalvitro.evomonitor.update

/** Zustand der Update-Installation. */
sealed interface InstallState {
    data object Idle : InstallState
    data object Downloading : InstallState
    data object Launched : InstallState
    data class Failed(val reason: UpdateFailure) : InstallState
}
