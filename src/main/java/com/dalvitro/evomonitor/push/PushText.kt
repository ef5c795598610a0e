package com.dalvitro.evomonitor.push

/**
 * 푸시 페이로드 → 알림 텍스트. 타입은 [PushType] 폐쇄 집합, 서비스 이름은 안전 패턴 외면
 * 일반화한 이름으로 바꾼다.
 */
object PushText {
    /** [template]은 문자열 리소스 해석기, [unknownService]는 일반화 이름. */
    fun compose(
        type: String?,
        service: String?,
        template: (Int) -> String,
        unknownService: String,
    ): String? {
        val pushType = PushType.parse(type) ?: return null // 미상 타입 → 조용히 삼킴
        val name = service?.trim()?.takeIf { SAFE_NAME.matches(it) } ?: unknownService
        return template(pushType.textRes).replace("{서비스}", name)
    }

    /**
     * Whole-string match after trimming: 1 to 64 ASCII letters, digits, underscores or hyphens;
     * anything else uses unknownService.
     */
    private val SAFE_NAME = Regex("[A-Za-z0-9_-]{1,64}")
}
