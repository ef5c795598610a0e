package com.dalvitro.evomonitor.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/**
 * Platform edge that hands a verified APK to the system installer.
 *
 * Install goes through the Android package installer and therefore requires
 * the one-time "Install unknown apps" grant for this app — the
 * REQUEST_INSTALL_PACKAGES permission only exposes the toggle to the user, it
 * cannot flip it.
 */
object ApkInstaller {

    /** Private cache location for downloaded updates. */
    fun downloadDir(context: Context): File = File(context.cacheDir, "updates")

    fun canRequestPackageInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun openInstallSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Without a settings screen to handle the intent, startActivity throws. The failure is
        // swallowed, and the caller cannot tell whether the screen opened.
        runCatching { context.startActivity(intent) }
    }

    fun launchInstall(context: Context, apk: File): Boolean {
        // A content URI stands in for the file path. The read-grant flag below lets the package
        // installer open it without access to the cache directory.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Returns false instead of throwing when nothing can handle the install intent.
        return runCatching { context.startActivity(intent) }.isSuccess
    }

    /**
     * Opens the system "notifications" settings for our package, so the user
     * can re-enable notifications after blocking them.
     */
    fun openNotificationSettings(context: Context): Boolean {
        val target = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The per-app notification screen is tried first. The app-details screen is used only when
        // that launch throws.
        if (runCatching { context.startActivity(target) }.isSuccess) return true
        // Fall back to the generic app-details screen.
        val fallback = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(fallback) }.isSuccess
    }
}
