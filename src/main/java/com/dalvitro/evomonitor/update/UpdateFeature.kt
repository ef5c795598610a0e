package com.dalvitro.evomonitor.update

/**
 * 업데이트 기능의 진입점.
 */
interface UpdateFeature {
    /** 업데이트 확인 — 결과는 [onResult]로 돌아온다. */
    fun check(onResult: (UpdateCheck) -> Unit)

    /**
     * 받기 + 설치. 진행/실패 단계는 [onState]로 나간다.
     */
    fun install(version: String, onState: (InstallState) -> Unit)

    /**
     * 미리 받기 — 준비된 버전은 [onReady]로 알린다.
     */
    fun prefetch(onReady: (String) -> Unit)

    /**
     * 업데이트 번들 디렉터리 주소 — null이면 업데이트를 숨긴다.
     */
    val baseUrl: String?

    /**
     * 알림을 보낼 수 있는 상태인지.
     */
    fun notificationsGranted(): Boolean

    /**
     * 새 버전 알림.
     */
    fun notifyNewVersion(version: String)

    /** 알림 권한을 요청하고 허용 여부를 [onResult]로 돌려준다. */
    fun requestNotificationPermission(onResult: (Boolean) -> Unit)

    /**
     * Unlike check, install and prefetch, this takes no callback, so callers get no completion
     * signal.
     */
    fun close()
}
