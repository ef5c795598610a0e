package com.dalvitro.evomonitor.auth

/**
 * Orchestrates the login flow: discovery (cached briefly), `PKCE`, the browser round-trip via
 * [pending], the code/refresh exchanges via [OidcClient], and persistence via [tokens].
 *
 * Every sign-in operation follows the endpoint scope of the [AuthProfile]: [begin] resolves an
 * [AuthTarget] from it, discovers against its issuer and authorizes against it. A pending login
 * pins the profile, the PKCE pair and the discovered endpoints for the callback's token exchange.
 *
 * [refresh] may be called from several threads and is synchronized.
 */
class LoginController(
    private val targets: AuthTargets,
    private val tokens: TokenStore,
    private val clientFor: (OidcConfig) -> OidcClient,
    private val pending: PendingAuthStore = PendingAuthStore(),
    private val newPkce: () -> Pkce = { Pkce.generate() },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Keyed by issuer and guarded by synchronizing on the map itself, since discover runs from
    // several threads.
    private val discoveryCache = HashMap<String, CachedDiscovery>()
    // The scheme and path of the redirectUri configFor gives.
    private val callbacks = AuthCallbackHandler(pending, ::exchange, "kr.evo.monitor", "/oauth2redirect")
    private val refreshLock = Any()

    /**
     * Material the next [logoutUrl] call consumes: the id_token hint and a refresh token to revoke
     * the session with.
     */
    @Volatile
    private var pendingLogout: LogoutMaterial? = null

    /**
     * The discovery result for [issuer]; an accepted document is cached and reused for
     * [DISCOVERY_TTL_MS]. Null when the provider could not be reached.
     */
    private fun discover(client: OidcClient, issuer: String): DiscoveryResult? {
        synchronized(discoveryCache) {
            val cached = discoveryCache[issuer]
            // An age below zero, such as after the clock moved back, counts as stale. With fetch
            // at 1,000,000 ms and a TTL of 600,000, the entry serves until 1,599,999.
            if (cached != null && nowMillis() - cached.atMillis in 0L until DISCOVERY_TTL_MS) {
                return DiscoveryResult.Accepted(cached.discovery)
            }
            discoveryCache.remove(issuer)
        }
        // The fetch runs outside the lock so a slow provider does not block other callers.
        // Concurrent misses may each fetch, and the last write wins.
        val result = client.discover()
        // Only an accepted document is cached, so a rejection or an unreachable provider is
        // retried on the next call.
        if (result is DiscoveryResult.Accepted) {
            synchronized(discoveryCache) { discoveryCache[issuer] = CachedDiscovery(result.discovery, nowMillis()) }
        }
        return result
    }

    /**
     * Starts a login for [profile]: resolves its [AuthTarget], discovers from the target's issuer
     * and returns
     * the URL to open in the browser.
     *
     * The pending login records the profile, the PKCE pair and the discovered endpoints, which
     * [complete] later redeems.
     */
    fun begin(profile: AuthProfile): BeginResult {
        val target = targets.targetFor(profile)
            ?: return BeginResult.Failed(BeginFailure.INVALID_CONFIGURATION)
        val config = configFor(target)
        val discovery = when (val r = discover(clientFor(config), config.issuer)) {
            null -> return BeginResult.Failed(BeginFailure.UNAVAILABLE)
            is DiscoveryResult.Rejected -> return BeginResult.Failed(
                when (r.reason) {
                    DiscoveryRejection.ISSUER_MISMATCH -> BeginFailure.ISSUER_MISMATCH
                    DiscoveryRejection.PKCE_S256_UNSUPPORTED -> BeginFailure.PKCE_UNSUPPORTED
                    DiscoveryRejection.BAD_DOCUMENT,
                    DiscoveryRejection.INSECURE_ENDPOINT,
                    -> BeginFailure.BAD_DISCOVERY
                },
            )
            is DiscoveryResult.Accepted -> r.discovery
        }
        // Each login gets a fresh PKCE pair. The same pair goes into the URL and the pending
        // record, so the callback's verifier matches the challenge.
        val pkce = newPkce()
        val url = OidcRequests.authorizeUrl(discovery, config, pkce)
        // Recorded before the URL is handed out, so a callback can never arrive ahead of its
        // pending login.
        pending.begin(PendingLogin(profile, pkce, discovery))
        return BeginResult.Ready(url)
    }

    /**
     * Redeems the browser's callback for tokens and stores them under the authenticated scope when
     * valid. The scope is only known once the callback reaches the pending flow, so the credential
     * store receives the authenticated [AuthProfile].
     */
    fun complete(rawUri: String?): CallbackResult {
        val result = callbacks.handle(rawUri)
        // Tokens are stored only on success, under the profile the pending login pinned.
        if (result is CallbackResult.Success) tokens.save(result.tokens, result.profile)
        return result
    }

    /**
     * Redeems the code against the pending login's OWN discovery (never a fresh one), so the token
     * exchange always targets the endpoints the authorize redirect pinned.
     */
    private fun exchange(login: PendingLogin, code: String): TokenResult {
        // The target is re-resolved at exchange time; without one the code is rejected.
        val target = targets.targetFor(login.profile) ?: return TokenResult.Failure(TokenFailure.REJECTED)
        // Uses the pinned discovery from begin rather than calling discover, so a cache refresh in
        // between cannot change the token endpoint.
        return clientFor(configFor(target)).exchangeCode(login.discovery, code, login.pkce.verifier)
    }

    /**
     * Exchanges the stored refresh token for a fresh access token and persists the result.
     *
     * Callers on several threads are serialized by [refreshLock]. If the stored refresh token
     * changed while waiting for the lock, another caller already refreshed and this one reports
     * success without presenting the old token.
     *
     * Returns `true` on success, `false` otherwise.
     */
    fun refresh(): Boolean {
        // Snapshot taken before waiting for the lock. When nothing was stored yet, seen is null
        // and the rotation shortcut never applies.
        val seen = tokens.load()?.refreshToken
        synchronized(refreshLock) {
            // Another thread may have rotated the refresh token while we waited for the lock.
            val current = tokens.load()
            val refreshToken = current?.refreshToken ?: return false
            // A different token than the snapshot means another caller already rotated it.
            if (seen != null && refreshToken != seen) return true
            // Refresh against the scope the session belongs to.
            val profile = tokens.profile() ?: return false
            val target = targets.targetFor(profile) ?: return false
            val client = clientFor(configFor(target))
            val d = when (val found = discover(client, target.issuer)) {
                is DiscoveryResult.Accepted -> found.discovery
                else -> return false
            }
            return when (val result = client.refresh(d, refreshToken)) {
                is TokenResult.Success -> {
                    tokens.save(result.tokens, profile)
                    true
                }
                is TokenResult.Failure -> {
                    // Only a rejection of the grant clears the session; a server error keeps it.
                    if (result.reason != TokenFailure.SERVER) tokens.clear()
                    false
                }
            }
        }
    }

    /**
     * Arms an RP-initiated logout: keeps the id_token hint and refresh token for the following
     * [logoutUrl] call, clears the local tokens and returns the scope whose session was ended.
     * The session itself is revoked by [logoutUrl], not here.
     */
    fun signOut(): AuthProfile? {
        val profile = tokens.profile()
        val current = tokens.load()
        // Captured before clear, which would otherwise discard the tokens the logout needs.
        pendingLogout = current?.let { LogoutMaterial(idToken = it.idToken, refreshToken = it.refreshToken) }
        tokens.clear()
        return profile
    }

    /**
     * Clears the local session WITHOUT arming a logout URL, and returns the scope whose session was
     * ended.
     */
    fun signOutLocalOnly(): AuthProfile? {
        val profile = signOut()
        // signOut armed the material; dropping it here means a later logoutUrl builds no hint and
        // revokes nothing.
        pendingLogout = null
        return profile
    }

    /**
     * The IdP logout URL with everything [signOut] captured, or null when there is no target for
     * [profile], discovery is not accepted, or the provider has no `end_session_endpoint`.
     *
     * Once discovery is accepted, the pending material is consumed and its refresh token, if any,
     * is revoked.
     */
    fun logoutUrl(profile: AuthProfile): String? {
        val target = targets.targetFor(profile) ?: return null
        val client = clientFor(configFor(target))
        val d = when (val found = discover(client, target.issuer)) {
            is DiscoveryResult.Accepted -> found.discovery
            else -> return null
        }
        val logout = pendingLogout
        // Consumed before revocation and URL building, so the material is used at most once, even
        // if those steps fail.
        pendingLogout = null
        // Revocation runs before the logout URL is built.
        logout?.refreshToken?.let { client.revokeSession(d, it) }
        return client.logoutUrl(d, idTokenHint = logout?.idToken)
    }

    /** Whether a token is stored. */
    fun hasToken(): Boolean = tokens.hasToken()

    /** Whether the token store holds a usable token. */
    val isSignedIn: Boolean
        get() = tokens.hasUsableToken()

    /** The OIDC config for a resolved endpoint scope. */
    private fun configFor(target: AuthTarget): OidcConfig = OidcConfig(
        issuer = target.issuer,
        clientId = "evo-monitor-app",
        redirectUri = "kr.evo.monitor:/oauth2redirect",
    )

    private class CachedDiscovery(val discovery: OidcDiscovery, val atMillis: Long)

    /** What [signOut] keeps to end the IdP session (RP-initiated logout). */
    private class LogoutMaterial(val idToken: String?, val refreshToken: String?)

    // Prints only the signed-in flag, never token or profile values.
    override fun toString(): String = "LoginController(signedIn=${isSignedIn})"

    private companion object {
        /**
         * 10 × 60 × 1000 = 600,000 ms, i.e. ten minutes.
         */
        const val DISCOVERY_TTL_MS = 10 * 60 * 1000L
    }
}
