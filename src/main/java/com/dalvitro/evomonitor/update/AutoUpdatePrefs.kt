package com.dalvitro.evomonitor.update

import com.dalvitro.evomonitor.auth.KeyValueStore

/**
 * Typed accessor for the automatic-update settings, persisted in the shared
 * [KeyValueStore].
 *
 * - [isEnabled] turns automatic updating on or off.
 * - [isAutoInstall] additionally raises the system install prompt as soon as
 *   a downloaded version is ready.
 * - [lastNotified] is the version the last "update ready" prompt was raised
 *   for, so the app fires it once per version.
 */
class AutoUpdatePrefs(private val store: KeyValueStore) {
    /** Enabled unless the user explicitly turned it off. */
    fun isEnabled(): Boolean = store.get(KEY_AUTO) != "false"

    fun setEnabled(enabled: Boolean) {
        // Booleans are stored as "true"/"false" strings, which the getters compare literally.
        store.put(mapOf(KEY_AUTO to enabled.toString()))
    }

    /**
     * Unlike isEnabled, a missing key means off. Only the exact string "true" turns this on.
     */
    fun isAutoInstall(): Boolean = store.get(KEY_INSTALL) == "true"

    fun setAutoInstall(on: Boolean) {
        store.put(mapOf(KEY_INSTALL to on.toString()))
    }

    /**
     * Whether the "update ready" system notification is posted. Off by
     * default; the user enables it in settings.
     */
    fun isNotify(): Boolean = store.get(KEY_NOTIFY) == "true"

    fun setNotify(on: Boolean) {
        store.put(mapOf(KEY_NOTIFY to on.toString()))
    }

    fun lastNotified(): String? = store.get(KEY_NOTIFIED)

    /**
     * Stored verbatim and later compared by exact string equality, so "1.0" and "1.0.0" count as
     * different versions.
     */
    fun setLastNotified(version: String) {
        store.put(mapOf(KEY_NOTIFIED to version))
    }

    /**
     * A missing or non-numeric stamp reads as null, which AutoCheckPolicy treats as never checked,
     * so a check is due.
     */
    fun lastCheckMillis(): Long? = store.get(KEY_LAST_CHECK)?.toLongOrNull()

    fun setLastCheckMillis(millis: Long) {
        store.put(mapOf(KEY_LAST_CHECK to millis.toString()))
    }

    override fun toString(): String = "AutoUpdatePrefs"

    private companion object {
        const val KEY_AUTO = "auto_update"
        const val KEY_INSTALL = "auto_install"
        const val KEY_NOTIFY = "system_notification"
        const val KEY_NOTIFIED = "notified_version"
        const val KEY_LAST_CHECK = "last_auto_check"
    }
}
