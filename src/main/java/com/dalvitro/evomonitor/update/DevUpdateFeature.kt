package com.dalvitro.evomonitor.update

import androidx.activity.ComponentActivity
import com.dalvitro.evomonitor.BuildConfig

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Development implementation of [UpdateFeature]: verifies a newer release
 * downloaded from the update server, then hands it to the Android package
 * installer. Construction injects the [ComponentActivity] the install
 * permission flow needs.
 */
class DevUpdateFeature(private val activity: ComponentActivity) : UpdateFeature {
    private val access = NotificationAccess(activity)
    /**
     * One thread serialises check, prefetch and install, so two downloads never write into the
     * update directory at once.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    override val baseUrl: String? get() = UpdateConfig.baseUrl

    override fun check(onResult: (UpdateCheck) -> Unit) {
        // With no base URL the call returns at once, and onResult is never invoked.
        val base = baseUrl ?: return
        worker.execute {
            val result = UpdateClient(base, HttpsUpdateHttp(), UpdateConfig.signaturePolicy)
                .check(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
            // Results always reach the callback on the UI thread, never on the worker.
            activity.runOnUiThread { onResult(result) }
        }
    }

    override fun prefetch(onReady: (version: String) -> Unit) {
        val base = baseUrl ?: return
        worker.execute {
            val client = UpdateClient(base, HttpsUpdateHttp(), UpdateConfig.signaturePolicy)
            val result = client.check(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
            val version = result.newerVersion ?: return@execute
            val dir = ApkInstaller.downloadDir(activity)
            // An already-downloaded version skips the network download. When no newer version
            // exists or the download fails, onReady is not called.
            val ready = UpdateClient.isDownloaded(dir, version) ||
                client.download(version, dir) is UpdateClient.Result.Success
            if (ready) activity.runOnUiThread { onReady(version) }
        }
    }

    override fun install(version: String, onState: (InstallState) -> Unit) {
        val base = baseUrl ?: return
        worker.execute {
            val result = UpdateClient(base, HttpsUpdateHttp(), UpdateConfig.signaturePolicy)
                .download(version, ApkInstaller.downloadDir(activity))
            activity.runOnUiThread {
                // This is evaluated on the UI thread because both branches may start an activity
                // from the hosting activity.
                val state: InstallState = when (result) {
                    is UpdateClient.Result.Failure -> InstallState.Failed(result.reason)
                    is UpdateClient.Result.Success -> when {
                        // The permission is checked only after the download succeeds, so the file
                        // is already cached when the user returns and taps again.
                        !ApkInstaller.canRequestPackageInstalls(activity) -> {
                            // Open the grant screen; the next manual tap installs.
                            ApkInstaller.openInstallSettings(activity)
                            InstallState.Failed(UpdateFailure.INSTALL_PERMISSION)
                        }
                        ApkInstaller.launchInstall(activity, result.file) -> InstallState.Launched
                        else -> InstallState.Failed(UpdateFailure.LAUNCH)
                    }
                }
                onState(state)
            }
        }
    }

    override fun notificationsGranted(): Boolean = access.granted()

    override fun requestNotificationPermission(onResult: (Boolean) -> Unit) =
        access.request(onResult)

    override fun notifyNewVersion(version: String) {
        UpdateNotifier.notifyNewVersion(activity, version)
    }

    /** Stop the background worker when the feature is disposed. */
    override fun close() = worker.shutdown()

    override fun toString(): String = "DevUpdateFeature"
}

/**
 * Creates the development implementation of the update [UpdateFeature],
 * bound to the hosting [activity] (it needs the Activity context for the
 * install and notification permission flows).
 */
fun createUpdateFeature(activity: ComponentActivity): UpdateFeature = DevUpdateFeature(activity)
