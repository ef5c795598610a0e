package com.dalvitro.evomonitor.update

/**
 * 새 버전 알림 여부 — 알림 설정이 켜져 있고, 권한이 있고, 아직 알리지 않은
 * 버전일 때만 알린다.
 */
object UpdateNotificationPolicy {
    /**
     * A null lastNotified never equals a version, so the first version is announced when both
     * flags allow.
     */
    fun shouldNotify(
        notifyOn: Boolean,
        permissionGranted: Boolean,
        version: String,
        lastNotified: String?,
    ): Boolean =
        notifyOn &&
            permissionGranted &&
            version != lastNotified
}
