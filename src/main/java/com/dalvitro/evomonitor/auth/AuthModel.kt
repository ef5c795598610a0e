package com.dalvitro.evomonitor.auth

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The rules of the login, held as one explicit set.
 *
 * Everything platform-specific is injected: the domain [LoginController], the
 * browser ([openBrowser]), and the coroutine world ([scope], [io]). That keeps
 * these rules a plain JVM-testable class. The login is launched *only* from
 * [start], and a controller that cannot proceed answers [BeginResult.Failed]
 * there, so the browser stays shut.
 */
class AuthModel(
    private val login: LoginController,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val openBrowser: (String) -> Boolean,
    /** Whether a session already exists when the model is created. */
    initiallySignedIn: Boolean,
    /**
     * Signed-in / sign-out lifecycle work. Defaults to doing nothing.
     */
    private val hooks: SessionHooks = SessionHooks.None,
    /** Re-read per transition so an approval that arrives later is seen. */
    private val approved: () -> Boolean = { true },
) {
    // Identity check against the shared no-op, so a model without hooks never launches hook
    // coroutines.
    private val hasHooks = hooks !== SessionHooks.None

    private val _state = MutableStateFlow(
        when {
            !initiallySignedIn -> AuthState.SIGNED_OUT
            // Signed in but not yet approved: a genuine pending state the app can
            // see and say — distinct from SIGNED_OUT, never confused with it.
            !approved() -> AuthState.PENDING_APPROVAL
            else -> AuthState.SIGNED_IN
        }
    )
    val state: StateFlow<AuthState> = _state

    private val _notice = MutableStateFlow(AuthNotice.NONE)
    val notice: StateFlow<AuthNotice> = _notice

    /** True while the app is asking whether the pending approval has landed — a manual re-check, nothing timed. */
    private val _checking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = _checking

    /**
     * Step 1: begins the login and opens the browser. Guarded so a second tap while
     * one is already starting cannot launch two sessions.
     */
    fun start(profile: AuthProfile) {
        // Only SIGNED_OUT may begin. STARTING, PENDING_APPROVAL and SIGNED_IN all return here,
        // which is what blocks a second tap.
        if (_state.value != AuthState.SIGNED_OUT) return // guard
        _state.value = AuthState.STARTING
        _notice.value = AuthNotice.NONE
        scope.launch {
            val result = withContext(io) { login.begin(profile) }
            when (result) {
                is BeginResult.Ready -> {
                    // On success the state stays STARTING. Only onRedirect, cancel or a failure
                    // moves it on from there.
                    if (!openBrowser(result.authorizeUrl)) fail(AuthNotice.ERROR_RETURN)
                }
                is BeginResult.Failed -> fail(
                    when (result.reason) {
                        BeginFailure.INVALID_CONFIGURATION -> AuthNotice.NOT_CONFIGURED
                        BeginFailure.UNAVAILABLE -> AuthNotice.SERVER_UNAVAILABLE
                        else -> AuthNotice.ERROR_RETURN
                    }
                )
            }
        }
    }

    /**
     * Step 2: the app engine hands back an intercepted redirect, which the domain
     * controller completes.
     */
    fun onRedirect(uri: String?) {
        if (uri == null) return
        scope.launch {
            // The controller call runs on io. The state changes back on the scope's own
            // dispatcher.
            when (val result = withContext(io) { login.complete(uri) }) {
                is CallbackResult.Success -> {
                    _notice.value = AuthNotice.NONE
                    enterSession()
                }
                is CallbackResult.Failure -> when (result.reason) {
                    // Not our return URL, or already handled: leave quietly, do not call it an error.
                    CallbackFailure.SCHEME_OR_PATH_MISMATCH,
                    CallbackFailure.STATE_ALREADY_USED -> Unit
                    else -> fail(AuthNotice.ERROR_RETURN)
                }
            }
        }
    }

    /** The user closed the browser without finishing. */
    fun cancel() {
        if (_state.value == AuthState.STARTING) {
            _state.value = AuthState.SIGNED_OUT
            _notice.value = AuthNotice.CANCELLED
        }
    }

    /**
     * The manual re-check for a pending request: the tester asks whether the
     * approval has landed. Without a pending request there is nothing to
     * re-check, so it is ignored, as it is while one is already running.
     */
    fun recheck() {
        if (_state.value != AuthState.PENDING_APPROVAL || _checking.value) return
        // Set before launching so a second recheck in the same instant sees it and returns.
        _checking.value = true
        _notice.value = AuthNotice.NONE
        scope.launch {
            val refreshed = withContext(io) { login.refresh() }
            // Cleared before the state check so every path leaves checking false, including the
            // early return below.
            _checking.value = false
            // The tester may have signed out (or the state moved on) meanwhile;
            // then there is nothing left to say, and nothing may flip on its own.
            if (_state.value != AuthState.PENDING_APPROVAL) return@launch
            when {
                // approved() is asked again here so an approval that landed during the refresh is
                // seen now.
                refreshed && approved() -> enterSession()
                refreshed -> _notice.value = AuthNotice.STILL_PENDING
                // No usable session at all any more: nothing to re-check, so drop
                // the pending state.
                !login.hasToken() -> fail(AuthNotice.SESSION_ENDED)
                // A session survived but the refresh did not succeed; outcome
                // unknown — say so rather than imply a decision.
                else -> _notice.value = AuthNotice.RECHECK_FAILED
            }
        }
    }

    private fun enterSession() {
        // If approval landed already, the session is ready. Otherwise this is a
        // state the app can see and say, not a claim that nobody is logged in.
        if (approved()) {
            _state.value = AuthState.SIGNED_IN
            // Signed in and approved: run the signed-in hook.
            runSignedInHook()
        } else {
            _state.value = AuthState.PENDING_APPROVAL
        }
    }

    /**
     * Sign out: purge the local session, then, when the controller knows a
     * logout URL for the stored profile, open it in the browser.
     */
    fun signOut() {
        // The ticket is taken before the session is purged and handed unchanged to afterSignOut.
        val ticket = hooks.beforeSignOut()
        val profile = login.signOut()
        _notice.value = AuthNotice.NONE
        // The state drops to SIGNED_OUT at once. The logout URL lookup and the browser follow
        // later and cannot hold it back.
        _state.value = AuthState.SIGNED_OUT
        _checking.value = false
        runSignOutHook(ticket)
        // Without a stored profile there is no logout URL to ask for, so only the local sign-out
        // happens.
        if (profile == null) return
        scope.launch {
            val url = withContext(io) { login.logoutUrl(profile) }
            if (url != null) openBrowser(url)
        }
    }

    /**
     * The session ended on its own — the token is dropped locally, so this is a
     * sign-out, but it is named for what it is rather than for a decision the
     * tester made.
     */
    fun sessionEnded() {
        val ticket = hooks.beforeSignOut()
        login.signOutLocalOnly()
        runSignOutHook(ticket)
        _notice.value = AuthNotice.SESSION_ENDED
        _state.value = AuthState.SIGNED_OUT
    }

    private fun runSignedInHook() {
        if (!hasHooks) return
        scope.launch { withContext(io) { hooks.onSignedIn() } }
    }

    private fun runSignOutHook(ticket: Any?) {
        if (!hasHooks) return
        scope.launch { withContext(io) { hooks.afterSignOut(ticket) } }
    }

    // Every failure lands on SIGNED_OUT, which is the only state start accepts, so the user can
    // retry right away.
    private fun fail(notice: AuthNotice) {
        _notice.value = notice
        _state.value = AuthState.SIGNED_OUT
    }

    // Shows the state only, never anything the controller holds.
    override fun toString(): String = "AuthModel(${_state.value})" // holds no token
}
