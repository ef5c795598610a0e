package com.dalvitro.evomonitor.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State of the logout confirmation dialog.
 */
class LogoutConfirm(private val onSignOut: () -> Unit) {
    /** Default choice — cancel. Exposed so the binding is assertable
     * without the Compose dialog. */
    val defaultChoice = DialogChoice.CANCEL

    private val _asking = MutableStateFlow(false)
    val asking: StateFlow<Boolean> = _asking.asStateFlow()

    /**
     * Calling this again while the dialog is already asking leaves the flag true.
     */
    fun request() { _asking.value = true }

    /** Cancel: closes the dialog without signing out. */
    fun dismiss() { _asking.value = false }

    /** Confirm: actually signs out. Idempotent — only acts from the
     * asking state, so a double-tap cannot double-sign-out. */
    fun confirm() {
        if (!_asking.value) return
        // Cleared before onSignOut runs, so a confirm that re-enters from the callback hits the
        // guard and returns.
        _asking.value = false
        onSignOut()
    }
}
