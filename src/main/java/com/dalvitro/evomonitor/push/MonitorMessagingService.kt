/*
 * Receives FCM callbacks. New tokens go to the app's push registrar on a background coroutine.
 * Data messages with a known type are turned into text by PushText and posted through
 * PushNotifier.
 */
package com.dalvitro.evomonitor.push

import com.dalvitro.evomonitor.MonitorApp
import com.dalvitro.evomonitor.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * FCM 진입점. 토큰 갱신은 레지스트라로(조용히), 메시지는 [PushText]로
 * 알림화한다.
 */
class MonitorMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val registrar = (application as MonitorApp).graph.push
        // Registration blocks on network and Firebase calls, so it runs on the shared IO scope;
        // SupervisorJob keeps one failure from cancelling other launches.
        io.launch { registrar.onNewToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val type = message.data["type"]
        val service = message.data["service"]
        val text = PushText.compose(type, service, ::getString, getString(R.string.push_serviceUnknown))
            ?: return // 미상 타입은 무시
        // type+service 키로 교체 게시(같은 서비스 재전이는 최신만)
        PushNotifier.show(this, text, ((type ?: "") + (service ?: "")).hashCode())
    }

    private companion object {
        val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
