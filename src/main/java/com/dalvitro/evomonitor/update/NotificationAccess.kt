package com.dalvitro.evomonitor.update

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Prüft und erfragt die Erlaubnis, Benachrichtigungen zu posten. `areNotificationsEnabled()` auf [NotificationManager]
 * (nicht nur die Laufzeit-Erlaubnis) ist der bindende Test, da ein Benutzer Benachrichtigungen komplett abschalten kann.
 */
class NotificationAccess(private val activity: ComponentActivity) {
    /**
     * Only one request is tracked. A second request made before the result arrives replaces the
     * first callback, which then never runs.
     */
    private var pending: ((Boolean) -> Unit)? = null
    /**
     * Registered when the object is built, because AndroidX only allows registration before the
     * activity is started. Create this object during activity setup.
     */
    private val launcher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            pending?.invoke(granted)
            // Cleared so each callback runs at most once.
            pending = null
        }

    fun granted(): Boolean = canNotify(activity)

    /**
     * Erfragt `POST_NOTIFICATIONS` (Android 13+), falls nötig. [onResult] erhält das Ergebnis.
     */
    fun request(onResult: (Boolean) -> Unit) {
        if (granted()) {
            onResult(true)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pending = onResult
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Keine Laufzeit-Erlaubnis anzufragen (vor Android 13 oder bereits erteilt, aber Benachrichtigungen abgeschaltet).
            onResult(false)
        }
    }

    companion object {
        /** `true`, wenn die App Benachrichtigungen posten kann. */
        fun canNotify(context: Context): Boolean {
            // Below Android 13 there is no runtime permission, so only the system notification
            // switch decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
            val mgr = context.getSystemService(NotificationManager::class.java)
            // Without a NotificationManager, posting is treated as impossible.
            return mgr?.areNotificationsEnabled() ?: false
        }
    }
}
