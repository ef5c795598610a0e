package com.dalvitro.evomonitor.push

/**
 * 알림 권한 권유 규칙: 푸시가 켜져 있고 로그인된 상태에서, 아직 묻지 않았고 권한도 없을 때만.
 */
object PushPermissionPolicy {
    /**
     * Once asked is true this is always false, even if permission is later revoked.
     */
    fun shouldAsk(enabled: Boolean, signedIn: Boolean, asked: Boolean, granted: Boolean): Boolean =
        enabled && signedIn && !asked && !granted
}
