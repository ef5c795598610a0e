package com.dalvitro.evomonitor.auth

import com.dalvitro.evomonitor.store.SecretCipher
import com.dalvitro.evomonitor.store.SecretStorageException

/**
 * Seals every value with [cipher] before it reaches [inner], with the key name as AAD, so a value
 * cannot be moved to another key. A value that cannot be opened reads as absent.
 */
class EncryptedKeyValueStore(
    private val inner: KeyValueStore,
    private val cipher: SecretCipher,
) : KeyValueStore {
    override fun get(key: String): String? {
        val stored = inner.get(key) ?: return null
        return try {
            cipher.decrypt(stored, key)
        } catch (_: SecretStorageException) {
            null
        }
    }

    override fun put(values: Map<String, String>) = inner.put(seal(values))

    override fun remove(keys: Set<String>) = inner.remove(keys)

    override fun update(removeKeys: Set<String>, putValues: Map<String, String>) =
        inner.update(removeKeys, seal(putValues))

    private fun seal(values: Map<String, String>): Map<String, String> =
        values.mapValues { (key, value) -> cipher.encrypt(value, key) }

    override fun toString(): String = "EncryptedKeyValueStore"
}
