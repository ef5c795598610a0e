/*
 * Application class that creates the push notification channel at process start and lazily holds
 * the shared app graph.
 */
package com.dalvitro.evomonitor

import android.app.Application
import com.dalvitro.evomonitor.push.PushNotifier

class MonitorApp : Application() {

    /** Composition root, built on first access. */
    val graph: AppGraph by lazy { AppGraph(this) }

    override fun onCreate() {
        super.onCreate()
        PushNotifier.ensureChannel(this)
    }
}
