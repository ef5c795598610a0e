package com.dalvitro.evomonitor.auth

import java.io.IOException

/** The one seam between [OidcClient] and a real transport. An error status is returned, never thrown. */
interface HttpTransport {
    @Throws(IOException::class)
    fun get(url: String): HttpResponse

    /** Posts [form], already `application/x-www-form-urlencoded`. */
    @Throws(IOException::class)
    fun postForm(url: String, form: String): HttpResponse
}
