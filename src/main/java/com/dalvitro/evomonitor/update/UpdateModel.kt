package com.dalvitro.evomonitor.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Joins the update [feature] and its [prefs] into the state the screens show.
 *
 * - [ui] is the Settings update section; [enabled], [ready] and [asked] drive the install prompt.
 * - A ready version is installed by [AutoInstallPolicy] and announced by [UpdateNotificationPolicy].
 * - [asked] and the notification share [AutoUpdatePrefs.lastNotified], so a version already
 *   prompted for or announced stays quiet after a restart.
 *
 * The feature's callbacks arrive on the UI thread, so plain state flows suffice.
 */
class UpdateModel(
    private val feature: UpdateFeature,
    private val prefs: AutoUpdatePrefs,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val _ui = MutableStateFlow(if (feature.baseUrl == null) UpdateUi.Hidden else UpdateUi.Idle)
    val ui: StateFlow<UpdateUi> = _ui.asStateFlow()

    private val _enabled = MutableStateFlow(prefs.isEnabled())
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _autoInstall = MutableStateFlow(prefs.isAutoInstall())
    val autoInstall: StateFlow<Boolean> = _autoInstall.asStateFlow()

    private val _notify = MutableStateFlow(prefs.isNotify())
    val notify: StateFlow<Boolean> = _notify.asStateFlow()

    /** The version downloaded and verified, or null before any. */
    private val _ready = MutableStateFlow<String?>(null)
    val ready: StateFlow<String?> = _ready.asStateFlow()

    /** The version already prompted for or handed to the installer. */
    private val _asked = MutableStateFlow(prefs.lastNotified())
    val asked: StateFlow<String?> = _asked.asStateFlow()

    /** Set by [close]: a late callback of the feature then starts no more work on its stopped worker. */
    private var closed = false

    /** Whether the activity is started; a change may auto-install a ready version. */
    var foreground: Boolean = false
        set(value) {
            field = value
            autoInstallIfDue()
        }

    /**
     * Checks for a newer version. With one found and [enabled], it is also downloaded and
     * verified in the background. Does nothing while hidden.
     */
    fun check() {
        if (_ui.value == UpdateUi.Hidden) return
        _ui.value = UpdateUi.Checking
        feature.check { result ->
            if (closed) return@check
            val version = result.newerVersion
            _ui.value = when {
                version != null -> UpdateUi.Available(version)
                result.state == UpdateState.UP_TO_DATE -> UpdateUi.Latest
                else -> UpdateUi.CheckFailed
            }
            if (version != null && prefs.isEnabled()) feature.prefetch(::onReady)
        }
    }

    /** Background check, at most once per [AutoCheckPolicy.INTERVAL_MILLIS]. */
    fun onStarted() {
        val now = nowMillis()
        if (!AutoCheckPolicy.due(prefs.lastCheckMillis(), now)) return
        prefs.setLastCheckMillis(now)
        check()
    }

    /**
     * Downloads [version] again (reusing a verified file) and hands it to the system installer.
     * Once launched the installer belongs to the system, so [ui] goes back to Available.
     */
    fun install(version: String) {
        dismissPrompt(version)
        _ui.value = UpdateUi.Downloading
        feature.install(version) { state ->
            when (state) {
                InstallState.Idle -> Unit
                InstallState.Downloading -> _ui.value = UpdateUi.Downloading
                InstallState.Launched -> _ui.value = UpdateUi.Available(version)
                is InstallState.Failed -> _ui.value = UpdateUi.Failed(state.reason)
            }
        }
    }

    /** "Later": the prompt for [version] is not raised again, even after a restart. */
    fun dismissPrompt(version: String) {
        _asked.value = version
        prefs.setLastNotified(version)
    }

    fun setEnabled(on: Boolean) {
        prefs.setEnabled(on)
        _enabled.value = on
    }

    fun setAutoInstall(on: Boolean) {
        prefs.setAutoInstall(on)
        _autoInstall.value = on
        autoInstallIfDue()
    }

    /** Turning it on asks for the notification permission when it is not yet granted. */
    fun setNotify(on: Boolean) {
        prefs.setNotify(on)
        _notify.value = on
        if (on && !feature.notificationsGranted()) feature.requestNotificationPermission { }
    }

    fun close() {
        closed = true
        feature.close()
    }

    /**
     * Auto-install runs first; it records the version, so no notification follows for it.
     * The notification does not change [asked], so the in-app prompt still shows.
     */
    private fun onReady(version: String) {
        if (closed) return
        _ready.value = version
        autoInstallIfDue()
        if (UpdateNotificationPolicy.shouldNotify(
                prefs.isNotify(), feature.notificationsGranted(), version, prefs.lastNotified(),
            )
        ) {
            feature.notifyNewVersion(version)
            prefs.setLastNotified(version)
        }
    }

    private fun autoInstallIfDue() {
        val version = _ready.value ?: return
        if (AutoInstallPolicy.shouldInstall(prefs.isAutoInstall(), foreground, version, _asked.value)) {
            install(version)
        }
    }
}
