package com.dalvitro.evomonitor.store

/**
 * 비밀 값을 암호화한다.
 */
interface SecretCipher {
    /**
     * 값을 암호화한다. 저장 형식은 `SecretFormat` 의 PREFIX 가 붙은 Base64 한 줄이다.
     */
    fun encrypt(plain: String, aad: String): String

    /** `encrypt` 를 되돌린다. 되돌리지 못하면 `SecretStorageException`. */
    fun decrypt(stored: String, aad: String): String
}
