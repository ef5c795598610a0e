/*
 * Creates and finds AES-256-GCM keys in the Android Keystore by alias. Each call loads a fresh
 * KeyStore, so no state is held between calls.
 */
package com.dalvitro.evomonitor.store

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object AndroidKeystoreBackend : SecretKeyBackend {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * A KeyStore must be loaded before it is queried; load(null) is what the Android keystore
     * accepts.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    override fun containsAlias(alias: String): Boolean = keyStore().containsAlias(alias)

    override fun generate(alias: String) {
        // Randomized encryption is required, so encryption must let the cipher pick its own IV
        // rather than pass one in.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()

        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    /**
     * Gives null when the alias is absent or its entry is not a secret key.
     */
    override fun secretKey(alias: String): SecretKey? =
        keyStore().getKey(alias, null) as? SecretKey
}
