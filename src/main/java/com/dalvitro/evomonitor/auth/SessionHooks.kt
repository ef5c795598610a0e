package com.dalvitro.evomonitor.auth

/** Work [AuthModel] runs around a session, off the main thread. */
interface SessionHooks {
    /** After sign-in with approval. The result is not used. */
    fun onSignedIn(): Any?

    /** Before the session is purged; the ticket returned is handed unchanged to [afterSignOut]. */
    fun beforeSignOut(): Any?

    fun afterSignOut(ticket: Any?)

    /** Does nothing; [AuthModel]'s default. */
    object None : SessionHooks {
        override fun onSignedIn(): Any? = null
        override fun beforeSignOut(): Any? = null
        override fun afterSignOut(ticket: Any?) {}
    }
}
