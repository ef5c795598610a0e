/*
 * Hosts the single Compose screen: it takes the shared graph from the application, builds an
 * update model and notification access around it, then renders the themed root. On a fresh
 * creation it syncs push and passes any VIEW intent to auth, and intents that arrive while the
 * activity lives go the same way through onNewIntent. Start and stop set the update model's
 * foreground flag, and destroy closes it. A composable effect re-runs the push permission policy
 * whenever the auth state changes.
 */
package com.dalvitro.evomonitor

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.dalvitro.evomonitor.auth.AuthState
import com.dalvitro.evomonitor.push.PushPermissionPolicy
import com.dalvitro.evomonitor.ui.EvoMonitorTheme
import com.dalvitro.evomonitor.ui.MonitorRoot
import com.dalvitro.evomonitor.update.NotificationAccess
import com.dalvitro.evomonitor.update.UpdateModel
import com.dalvitro.evomonitor.update.createUpdateFeature

class MainActivity : ComponentActivity() {

    private lateinit var graph: AppGraph
    private lateinit var update: UpdateModel
    private lateinit var notifications: NotificationAccess

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast only succeeds when MonitorApp is the declared application class, and this first
        // access builds the lazy graph.
        graph = (application as MonitorApp).graph
        val feature = createUpdateFeature(this)
        update = UpdateModel(feature, graph.updatePrefs)
        notifications = NotificationAccess(this)

        graph.syncPush()
        // Handle the launch intent only on a fresh start, not on recreation.
        if (savedInstanceState == null) handleRedirect(intent)
        setContent {
            EvoMonitorTheme {
                PushPermissionEffect()
                MonitorRoot(
                    graph = graph,
                    update = update,
                    versionName = BuildConfig.VERSION_NAME,
                    versionCode = BuildConfig.VERSION_CODE,
                    devBuild = true,
                )
            }
        }
    }

    /**
     * Asks for notification permission when the push permission policy says so.
     * The effect is keyed on the auth state; the policy decides, this only
     * supplies the inputs.
     */
    @Composable
    private fun PushPermissionEffect() {
        val auth = graph.auth.state.collectAsState()
        val state = auth.value
        // Keyed on the auth value, so the block restarts and checks the policy again each time the
        // sign-in state changes.
        LaunchedEffect(state) {
            val shouldAsk = PushPermissionPolicy.shouldAsk(
                enabled = graph.push.enabled,
                signedIn = auth.value == AuthState.SIGNED_IN,
                asked = graph.push.permissionAsked(),
                granted = notifications.granted(),
            )
            if (shouldAsk) {
                // Marked before the request, so the policy's asked input is already true on any
                // later run of this effect.
                graph.push.markPermissionAsked()
                notifications.request { }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        update.foreground = true
    }

    override fun onStop() {
        update.foreground = false
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent rather than the launch one.
        setIntent(intent)
        handleRedirect(intent)
    }

    /** Passes an ACTION_VIEW redirect on to auth. */
    private fun handleRedirect(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        graph.auth.onRedirect(intent.dataString)
    }

    override fun onDestroy() {
        update.close()
        super.onDestroy()
    }
}
