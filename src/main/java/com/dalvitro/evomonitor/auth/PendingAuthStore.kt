package com.dalvitro.evomonitor.auth

import java.util.concurrent.atomic.AtomicReference

/** A begun login: the profile, the `PKCE` pair and the discovered endpoints its callback redeems against. */
class PendingLogin(val profile: AuthProfile, val pkce: Pkce, val discovery: OidcDiscovery)

/** Holds the one pending login. Thread-safe. */
class PendingAuthStore {
    private val current = AtomicReference<PendingLogin?>(null)

    /** Replaces any earlier pending login. */
    fun begin(login: PendingLogin) = current.set(login)

    /** One use: returns the pending login once, then null. */
    fun take(): PendingLogin? = current.getAndSet(null)
}
