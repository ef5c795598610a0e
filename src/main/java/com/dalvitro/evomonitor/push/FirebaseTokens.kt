/*
 * Turns Firebase Messaging token fetch and delete into blocking calls that wait up to WAIT_SECONDS
 * and absorb every exception.
 */
package com.dalvitro.evomonitor.push

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

/** 동기 Task await(백그라운드 전용 — 메인 스레드엔 호출하지 않음). 예외는 삼켜 null로 돌린다. */
class FirebaseTokens : FcmTokens {
    override fun current(): String? = try {
        Tasks.await(
            FirebaseMessaging.getInstance().token,
            WAIT_SECONDS,
            TimeUnit.SECONDS,
        )
    } catch (_: Exception) {
        null
    }

    override fun delete() {
        try {
            // A failed or timed-out deletion is swallowed, so the caller never sees an exception
            // from here.
            Tasks.await(FirebaseMessaging.getInstance().deleteToken(), WAIT_SECONDS, TimeUnit.SECONDS)
        } catch (_: Exception) {
            // 베스트 에포트
        }
    }

    private companion object {
        const val WAIT_SECONDS = 15L
    }
}
