package com.dalvitro.evomonitor.api

import com.dalvitro.evomonitor.auth.HttpResponse
import java.io.IOException

/**
 * The one seam between the API layer and a real transport: performs an authenticated GET.
 */
fun interface ApiHttp {
    /**
     * Declared so Java callers and implementations see the checked IOException.
     */
    @Throws(IOException::class)
    fun get(url: String, bearer: String): HttpResponse
}
