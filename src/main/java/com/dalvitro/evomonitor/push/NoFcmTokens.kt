package com.dalvitro.evomonitor.push

/** FCM 미사용 빌드용 no-op. */
object NoFcmTokens : FcmTokens {
    /**
     * Always null; without a stored token, sync then skips registration.
     */
    override fun current(): String? = null
    override fun delete() {}
}
