package com.dalvitro.evomonitor.ui

/**
 * 제시할 계정 조각.
 *
 * `toString` 은 값을 내보내지 않는다 — 로그 한 줄이 계정 메일을 드러내지 않게 한다.
 */
class AccountProfile(
    val name: String?,
    val username: String?,
    val email: String?,
    val badge: String?,
) {
    val nameText: String get() = name ?: EMPTY
    val usernameText: String get() = username ?: EMPTY
    val emailText: String get() = email ?: EMPTY
    val badgeText: String get() = badge ?: EMPTY

    /** 이름(없으면 계정)에서 처음 나오는 글자나 숫자를 대문자로. */
    val initial: String?
        get() = (name ?: username)?.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString()

    override fun toString(): String = "AccountProfile(redacted)"

    companion object {
        const val EMPTY = ""

        /** 채울 값이 없는 프로필. */
        val UNKNOWN = AccountProfile(name = null, username = null, email = null, badge = null)
    }
}
