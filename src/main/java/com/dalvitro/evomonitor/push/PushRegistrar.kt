package com.dalvitro.evomonitor.push

import com.dalvitro.evomonitor.auth.KeyValueStore

class PushRegistrar(
    val enabled: Boolean,
    private val client: PushClient,
    private val store: KeyValueStore,
    private val fcm: FcmTokens,
    private val signedIn: () -> Boolean,
) {
    /** MessagingService.onNewToken에서. 저장 + 로그인 상태면 즉시 푸시 등록. */
    fun onNewToken(token: String) {
        if (!enabled || token.isBlank()) return
        // Stored before sync checks sign-in, so a token arriving while signed out is kept for the
        // next sync.
        store.put(mapOf(KEY_TOKEN to token))
        sync()
    }

    /**
     * 등록 동기화. 저장된 토큰이 없으면 현재 토큰을 받아와서 저장한 뒤 등록한다
     * (받지 못하면 조용히 건너뜀).
     */
    fun sync(): Boolean {
        if (!enabled || !signedIn()) return false
        // A stored token wins over the current FCM one; only an empty store triggers the blocking
        // fetch.
        val token = store.get(KEY_TOKEN) ?: fetchAndKeep() ?: return false
        return client.register(token)
    }

    /** FCM에서 새로 받아 저장한다. 실패(미설치·오프라인)면 null. */
    private fun fetchAndKeep(): String? {
        val fresh = fcm.current()?.takeIf { it.isNotBlank() } ?: return null
        store.put(mapOf(KEY_TOKEN to fresh))
        return fresh
    }

    /**
     * 로그아웃 1단계(clear 전): 서버 등록 해제용 토큰·bearer 스냅샷.
     * clear 후엔 access가 사라지므로 그 전에 캡처한다.
     */
    fun prepareSignOut(): SignOutTicket? =
        if (enabled) SignOutTicket(store.get(KEY_TOKEN), client.currentBearer()) else null

    /**
     * 로그아웃 2단계(clear 후): 토큰과 bearer가 모두 있으면 서버 등록을 해제하고,
     * 결과와 무관하게 저장된 토큰을 지우고 FCM 토큰을 폐기한다.
     */
    fun finishSignOut(ticket: SignOutTicket?) {
        if (!enabled || ticket == null) return
        try {
            val deviceToken = ticket.deviceToken
            val bearer = ticket.bearer
            if (deviceToken != null && bearer != null) {
                client.unregister(deviceToken, bearer)
            }
        } finally {
            // Runs even if unregister throws, so the local token is always dropped and the FCM
            // token revoked.
            store.remove(setOf(KEY_TOKEN))
            fcm.delete()
        }
    }

    /** 알림 권한 권유 기록(1회 원칙). */
    fun permissionAsked(): Boolean = store.get(KEY_ASKED) == "true"
    fun markPermissionAsked() {
        // Stored as the string "true"; permissionAsked compares against exactly that.
        store.put(mapOf(KEY_ASKED to "true"))
    }

    // 등록 토큰은 노출하지 않는다
    override fun toString() = "PushRegistrar(enabled=$enabled)"

    private companion object {
        const val KEY_TOKEN = "push.deviceToken"
        const val KEY_ASKED = "push.permissionAsked"
    }
}
