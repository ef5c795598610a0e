package com.dalvitro.evomonitor.store

import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore 로 보관되는 AES-256-GCM 키를 이용해 비밀 값 하나를 암호화한다.
 */
class KeystoreSecretCipher(
    private val backend: SecretKeyBackend,
    private val alias: String = DEFAULT_ALIAS,
) : SecretCipher {

    // 키 조회와 키 생성(없을 때만)이 끼어들지 않도록 한 덩어리로 묶는다.
    private val lock = Any()

    override fun encrypt(plain: String, aad: String): String = guard("암호화하지 못했습니다") {
        // 암호화만 할 때는 키가 없으면 새로 만든다. 복호화할 때는 없는 키를 지어내면 안 되므로 따로 둔다.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keyForEncrypt())
        cipher.updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
        val iv = cipher.iv

        check(iv.size == SecretFormat.IV_BYTES) { "unexpected iv size" }

        // doFinal 결과 끝에 붙은 tag 는 떼어 내지 않고 그대로 iv 뒤에 이어 둔다.
        val sealed = cipher.doFinal(plain.toByteArray(StandardCharsets.UTF_8))
        SecretFormat.PREFIX + Base64.getEncoder().encodeToString(iv + sealed)
    }

    override fun decrypt(stored: String, aad: String): String = guard("복호화하지 못했습니다") {
        require(SecretFormat.isEncoded(stored)) { "not an encrypted value" }

        val data = Base64.getDecoder().decode(stored.substring(SecretFormat.PREFIX.length))
        require(data.size > SecretFormat.IV_BYTES + SecretFormat.TAG_BYTES) { "too short" }

        val key = existingKey() ?: error("key is missing")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(SecretFormat.TAG_BITS, data, 0, SecretFormat.IV_BYTES),
        )
        cipher.updateAAD(aad.toByteArray(StandardCharsets.UTF_8))

        val plain = cipher.doFinal(data, SecretFormat.IV_BYTES, data.size - SecretFormat.IV_BYTES)
        String(plain, StandardCharsets.UTF_8)
    }

    // 암호화할 때는 키가 없으면 만든다.
    private fun keyForEncrypt(): SecretKey = synchronized(lock) {
        if (!backend.containsAlias(alias)) {
            backend.generate(alias)
        }
        backend.secretKey(alias) ?: error("key is missing")
    }

    // 복호화할 때는 없는 키를 지어내지 않고 null 을 돌려 준다.
    private fun existingKey(): SecretKey? = synchronized(lock) {
        if (backend.containsAlias(alias)) backend.secretKey(alias) else null
    }

    // 세부 원인은 cause 로 보관하고, 호출자에게는 한국어 문구 하나만 올린다.
    private inline fun <T> guard(what: String, block: () -> T): T =
        try {
            block()
        } catch (e: GeneralSecurityException) {
            throw SecretStorageException(what, e)
        } catch (e: RuntimeException) {
            throw SecretStorageException(what, e)
        }

    companion object {
        const val DEFAULT_ALIAS = "evo.monitor.token.v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
