package com.dalvitro.evomonitor.store

/**
 * 암호화된 값의 저장 형식.
 *
 * PREFIX 뒤에 `base64( iv[12] || ciphertext || tag[16] )`. JCA 의 GCM 은 tag 를 암호문 뒤에 자동으로 붙인다.
 */
object SecretFormat {
    const val PREFIX = ""

    const val IV_BYTES = 12
    const val TAG_BYTES = 16 // GCM 무결성 태그 길이
    const val TAG_BITS = 128

    /** PREFIX 로 시작하면 암호화된 값으로 본다. */
    fun isEncoded(stored: String): Boolean = stored.startsWith(PREFIX)
}
