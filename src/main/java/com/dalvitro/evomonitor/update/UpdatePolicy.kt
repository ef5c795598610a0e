package com.dalvitro.evomonitor.update

/**
 * 업데이트 노출 조건.
 */
object UpdatePolicy {
    /**
     * [baseUrl]이 비어 있지 않은 https 주소일 때만 업데이트를 보인다.
     */
    fun visible(baseUrl: String?): Boolean =
        !baseUrl.isNullOrBlank() && baseUrl.startsWith("https://")
}
