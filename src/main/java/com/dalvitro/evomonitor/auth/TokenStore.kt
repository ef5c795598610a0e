package com.dalvitro.evomonitor.auth

/**
 * Stores tokens in a [KeyValueStore].
 *
 * The snapshot caches the store's contents in memory (built lazily on first read), so repeated
 * reads do not go back to the store. [save] and [clear] invalidate the snapshot. All access to the
 * cache happens under one lock, so a cleared token is never re-seen by another thread.
 */
class TokenStore(private val store: KeyValueStore) {

    /**
     * profile is null when the stored name matches no AuthProfile.
     */
    private class Snapshot(val tokens: OidcTokens, val profile: AuthProfile?)

    /**
     * Null until first read, after save or clear, and while no access token is stored.
     */
    private var cache: Snapshot? = null
    private val lock = Any()

    /** Lazily builds the snapshot from the store; nothing is cached while no access token is stored. */
    private fun snapshot(): Snapshot? = synchronized(lock) {
        cache ?: run {
            // A blank access token counts as absent; returning null caches nothing, so the next
            // read goes to the store again.
            val access = store.get(ACCESS_TOKEN)?.takeIf { it.isNotBlank() } ?: return@synchronized null
            // A non-numeric stored expiry reads as null, which hasUsableToken treats as never
            // expiring.
            val tokens = OidcTokens(
                accessToken = access,
                refreshToken = store.get(REFRESH_TOKEN)?.takeIf { it.isNotBlank() },
                expiresAtEpochSeconds = store.get(EXPIRES_AT)?.toLongOrNull(),
                // A missing or blank id_token reads as null, never a parse failure.
                idToken = store.get(ID_TOKEN)?.takeIf { it.isNotBlank() },
            )
            // An unknown name yields null instead of throwing.
            val profile = store.get(PROFILE)?.let { saved -> AuthProfile.values().firstOrNull { it.name == saved } }
            Snapshot(tokens, profile).also { cache = it }
        }
    }

    /** Loads the persisted tokens, or `null` if none exist. */
    fun load(): OidcTokens? = snapshot()?.tokens

    /**
     * Persists the tokens under the profile that minted them. A previously stored refresh token or
     * expiry is removed when the new tokens do not carry one.
     */
    fun save(tokens: OidcTokens, profile: AuthProfile) = synchronized(lock) {
        // One atomic commit of removals and new values.
        cache = null
        // The cache is dropped under the lock before the write, so no reader rebuilds it from
        // half-written values.
        store.update(
            removeKeys = setOf(REFRESH_TOKEN, EXPIRES_AT),
            putValues = buildMap {
                put(ACCESS_TOKEN, tokens.accessToken)
                tokens.refreshToken?.let { put(REFRESH_TOKEN, it) }
                tokens.expiresAtEpochSeconds?.let { put(EXPIRES_AT, it.toString()) }
                tokens.idToken?.let { put(ID_TOKEN, it) }
                put(PROFILE, profile.name)
            },
        )
    }

    /** Removes all persisted tokens (sign-out). */
    fun clear() {
        synchronized(lock) {
            cache = null
            // PROFILE is removed too, so the fallback in profile() finds nothing after sign-out.
            store.remove(setOf(ACCESS_TOKEN, REFRESH_TOKEN, EXPIRES_AT, PROFILE, ID_TOKEN))
        }
    }

    /**
     * The server profile these tokens were minted against. Set by [save]; when the snapshot has no
     * profile, the persisted key is read directly.
     */
    fun profile(): AuthProfile? = synchronized(lock) {
        // The lock is reentrant, so the nested snapshot() call does not deadlock.
        snapshot()?.profile ?: store.get(PROFILE)?.let { saved ->
            AuthProfile.values().firstOrNull { it.name == saved }
        }
    }

    /** Whether any persisted tokens exist. Reads through [snapshot], not the raw store. */
    fun hasToken(): Boolean = snapshot() != null

    /**
     * Whether a usable session is stored: an access token exists AND (it carries no known expiry OR
     * it has not expired yet, strictly `>` [nowEpochSeconds]).
     */
    fun hasUsableToken(nowEpochSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
        val current = snapshot() ?: return false
        val expiresAt = current.tokens.expiresAtEpochSeconds
        // Strictly greater: with expiresAt 4600, now 4599 is usable and now 4600 is not.
        return expiresAt == null || expiresAt > nowEpochSeconds
    }

    /** Whether a refresh token is persisted. Reads through [snapshot], like [hasToken]. */
    fun hasRefreshToken(): Boolean = snapshot()?.tokens?.refreshToken != null

    override fun toString(): String = "TokenStore(present=${hasToken()})"

    companion object {
        /**
         * These names are persisted; renaming one orphans existing sessions.
         */
        private const val ACCESS_TOKEN = "oidc.access_token"
        private const val REFRESH_TOKEN = "oidc.refresh_token"
        private const val EXPIRES_AT = "oidc.expires_at"
        private const val PROFILE = "oidc.profile"
        private const val ID_TOKEN = "oidc.id_token"

        /**
         * One-shot migration from the plaintext store to [target].
         *
         * The plaintext session is copied only when [target] holds no access token yet. The legacy
         * keys are removed from [legacy] afterwards in every case. Fully contained — failures are
         * swallowed.
         */
        fun migrateFromPlaintext(legacy: KeyValueStore, target: KeyValueStore) {
            val keys = setOf(ACCESS_TOKEN, REFRESH_TOKEN, EXPIRES_AT, PROFILE)
            try {
                val plaintext = keys.mapNotNull { key -> legacy.get(key)?.let { key to it } }.toMap()
                // The finally block still runs on this return.
                if (plaintext.isEmpty()) return

                // An existing target session wins and the plaintext copy is dropped.
                if (target.get(ACCESS_TOKEN) == null) target.put(plaintext)
            } catch (_: Exception) {
                // Contained: a lost old session means re-login, never a crash.
            } finally {
                try {
                    // Runs even when copying threw, so the plaintext keys are always attempted for
                    // removal.
                    legacy.remove(keys)
                } catch (_: Exception) {
                    // Removal failures are ignored as well.
                }
            }
        }
    }
}
