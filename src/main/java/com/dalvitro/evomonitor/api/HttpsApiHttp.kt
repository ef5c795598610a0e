/*
 * Sends one HTTPS GET carrying a bearer token and returns the status code with the body as UTF-8
 * text. Non-https URLs are rejected before any connection opens. Error statuses read the error
 * stream instead of the main one. The connection is disconnected on every exit path, including
 * thrown exceptions.
 */
package com.dalvitro.evomonitor.api

import com.dalvitro.evomonitor.auth.HttpResponse
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Production [ApiHttp]: `HttpURLConnection`, https only, 15s timeouts, redirects
 * not followed, response body capped at 4 MiB.
 */
public class HttpsApiHttp : ApiHttp {
    override fun get(url: String, bearer: String): HttpResponse {
        if (!url.startsWith("https://")) throw IOException("https required")
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.instanceFollowRedirects = false // never auto-follow redirects.
            c.connectTimeout = TIMEOUT_MS
            c.readTimeout = TIMEOUT_MS
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Authorization", "Bearer $bearer")
            val status = c.responseCode
            // From status 400 up, errorStream is used; if it is null, orEmpty yields an empty
            // body.
            val stream = if (status >= 400) c.errorStream else c.inputStream
            val body = stream?.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var n: Int
                while (input.read(buf).also { n = it } >= 0) {
                    // Checked before each write, so a read that would push past MAX_BODY throws
                    // instead of buffering more.
                    if (out.size() + n > MAX_BODY) throw IOException("response too large")
                    out.write(buf, 0, n)
                }
                // Decoding happens once, after all chunks, so multibyte characters split across
                // 8192-byte reads stay intact.
                out.toString(Charsets.UTF_8.name())
            }.orEmpty()
            HttpResponse(status, body)
        } finally {
            c.disconnect()
        }
    }

    override fun toString(): String = "HttpsApiHttp"

    private companion object {
        const val TIMEOUT_MS: Int = 15_000
        /**
         * 4,194,304 bytes.
         */
        const val MAX_BODY: Int = 4 * 1024 * 1024
    }
}
