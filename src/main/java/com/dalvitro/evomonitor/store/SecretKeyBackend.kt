package com.dalvitro.evomonitor.store

import javax.crypto.SecretKey

/**
 * 비밀 값을 암·복호화할 때 쓰는 키를 alias 로 찾고 만든다.
 */
interface SecretKeyBackend {
    /** alias 에 해당하는 키가 있는지. */
    fun containsAlias(alias: String): Boolean

    /** alias 에 해당하는 새 키를 만든다. */
    fun generate(alias: String)

    /** 키가 있으면 그 키를, 없으면 `null` 을 돌려 준다. */
    fun secretKey(alias: String): SecretKey?
}
