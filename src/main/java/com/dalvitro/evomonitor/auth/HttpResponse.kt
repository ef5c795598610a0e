package com.dalvitro.evomonitor.auth

/** A status and its body, as a transport returned them; error statuses keep their body too. */
class HttpResponse(val status: Int, val body: String) {
    /** The body can carry tokens, so only the status is shown. */
    override fun toString(): String = "HttpResponse($status)"
}
