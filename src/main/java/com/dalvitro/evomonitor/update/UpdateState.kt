package com.dalvitro.evomonitor.update

enum class UpdateState {
    UP_TO_DATE,
    NEWER_AVAILABLE,
    /**
     * UNKNOWN is also returned when the installed code is 0 or less, or the installed name cannot
     * be compared.
     */
    UNKNOWN, // 현재 버전 비교 불가 또는 VERSION 읽기 실패
}
