package com.dalvitro.evomonitor.update

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Prüfung von ECDSA-Signaturen (`SHA256withECDSA`) über Release-Prüfsummen.
 */
object ReleaseSignature {
    /** X.509 SubjectPublicKeyInfo DER (Base64) für [Signature.verify] mit `SHA256withECDSA`. */
    const val PUBLIC_KEY_V1 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9rNlbSeYsNnLV84krJYs+kdrZkJe3kS817YB2DYC0F3naFLjTgO9k/7OIa1jPX2WNjdsWuDN52l7vAPU4z2nRQ=="

    /**
     * Vertrauenswürdige öffentliche Schlüssel. [verify] akzeptiert eine Signatur, die zu einem davon passt.
     */
    val PUBLIC_KEYS: List<String> =
        listOf(
            PUBLIC_KEY_V1,
        )

    /** SHA-256 von [PUBLIC_KEY_V1] als Hex-String. */
    const val FINGERPRINT_V1 = "4a925d53b9f633f87c9e4a9f6898168857014e8decdcef7059fbf7460a629cc7"

    /**
     * Prüft die Base64-Signatur [sigB64] über [sums] gegen [keys]. `true`, wenn einer der Schlüssel sie bestätigt;
     * leere Daten, leere oder ungültige Signaturen ergeben `false`.
     */
    fun verify(
        sums: ByteArray,
        sigB64: String,
        keys: List<String> = PUBLIC_KEYS,
    ): Boolean {
        // Trimmed so that surrounding whitespace, such as a trailing newline, does not make Base64
        // decoding fail.
        val sig = decode(sigB64.trim()) ?: return false
        // Empty data is rejected before any key is tried.
        if (sums.isEmpty() || sig.isEmpty()) return false
        // One matching key is enough, so adding a key to PUBLIC_KEYS keeps signatures made with
        // older keys valid.
        return keys.any { verifyWith(sums, sig, it) }
    }

    /** SHA-256 des dekodierten Schlüssels als Hex-String in Kleinbuchstaben, oder null bei ungültigem Base64. */
    @Throws(NoSuchAlgorithmException::class)
    fun fingerprint(publicKeyB64: String): String? {
        val der = decode(publicKeyB64) ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(der)
        // "%02x" on a Byte gives two hex digits even for negative bytes, so the result is always
        // 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun verifyWith(
        sums: ByteArray,
        sig: ByteArray,
        keyB64: String,
    ): Boolean =
        try {
            val der = decode(keyB64) ?: return false
            val pub =
                KeyFactory
                    .getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(der))
            // The JCA SHA256withECDSA verifier expects an ASN.1 DER-encoded signature, not raw r
            // and s values.
            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(pub)
            s.update(sums)
            s.verify(sig)
        } catch (e: Exception) {
            // Jeder Fehler (ungültiger Schlüssel, fehlerhafte Signatur) gilt als nicht bestätigt.
            false
        }

    /** Dekodiert Base64; null bei leerer oder ungültiger Eingabe. */
    private fun decode(b64: String): ByteArray? {
        // Without this check, "" would decode to an empty array instead of null.
        if (b64.isEmpty()) return null
        return try {
            Base64.getDecoder().decode(b64)
        } catch (iae: IllegalArgumentException) {
            null
        }
    }

    const val MAX_SIGNATURE_BYTES = 4096
}
