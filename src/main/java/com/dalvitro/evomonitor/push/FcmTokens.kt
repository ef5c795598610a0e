package com.dalvitro.evomonitor.push

/** FCM 토큰 획득/삭제. */
interface FcmTokens {
    /** 현재 토큰. 오류/타임아웃은 null. */
    fun current(): String?
    /** 이 설치의 토큰을 폐기한다. */
    fun delete()
}
