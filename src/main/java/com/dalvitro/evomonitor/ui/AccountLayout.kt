package com.dalvitro.evomonitor.ui

/** 계정 화면의 자리 구성. */
object AccountLayout {
    const val SELF_ONLY = true

    /** 값이 없을 때 채우는 표식. */
    const val EMPTY_MARK = ""

    /** 계정 화면에 싣는 자리들. */
    val FIELDS = listOf("avatar", "name", "loginId", "email", "org")
}
