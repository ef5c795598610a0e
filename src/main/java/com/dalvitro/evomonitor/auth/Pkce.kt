package com.dalvitro.evomonitor.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** One login's `PKCE` pair and its `state`. */
class Pkce(val verifier: String, val challenge: String, val state: String) {
    /** Keeps the values out of logs and string output. */
    override fun toString() = "Pkce(redacted)"

    companion object {
        private val random = SecureRandom()

        /** A fresh 32-byte verifier and state; the challenge is base64url(SHA-256(verifier)), unpadded. */
        fun generate(): Pkce {
            val verifier = randomValue()
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
            return Pkce(verifier, base64Url(digest), randomValue())
        }

        private fun randomValue(): String = base64Url(ByteArray(32).also { random.nextBytes(it) })

        private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
