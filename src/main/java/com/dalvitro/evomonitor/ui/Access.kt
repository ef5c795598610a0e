package com.dalvitro.evomonitor.ui

/**
 * 한 서버에 대한 접근 가능 여부.
 */
enum class Access {
    /** 아직 모른다. */
    UNKNOWN,

    /** 열 수 있다. */
    READY,

    /** 로그인이 필요하다. */
    NEED_LOGIN,

    /** 권한이 모자라다. */
    FORBIDDEN,
}
