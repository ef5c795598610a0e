package com.dalvitro.evomonitor.push

/**
 * 로그아웃 전(clear 전)에 잡아 둔 기기 토큰과 bearer. 값은 출력하지 않는다.
 */
class SignOutTicket(val deviceToken: String?, val bearer: String?) {
    override fun toString() = "SignOutTicket(redacted)"
}
