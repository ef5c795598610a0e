/*
 * Sends one GET or form POST per call on a fresh HttpURLConnection and returns its status with the
 * whole body decoded as UTF-8. Both public methods funnel into request, where a null form means
 * GET; every setting is applied before responseCode is read, since that read sends the request.
 */
package com.dalvitro.evomonitor.auth

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Production [HttpTransport]: `HttpURLConnection`, https only, 15s timeouts, redirects
 * not followed, response body capped at 1 MiB. No bearer is sent.
 */
class HttpsUrlConnectionTransport : HttpTransport {
    override fun get(url: String): HttpResponse = request(url, null)

    override fun postForm(url: String, form: String): HttpResponse = request(url, form)

    private fun request(url: String, form: String?): HttpResponse {
        // Refused before any connection is opened, so a non-https URL surfaces as the same
        // IOException a network failure would.
        if (!url.startsWith("https://")) throw IOException("https required")
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.instanceFollowRedirects = false // a 3xx comes back as its status.
            c.connectTimeout = TIMEOUT_MS
            c.readTimeout = TIMEOUT_MS
            c.setRequestProperty("Accept", "application/json")
            if (form != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            }
            val status = c.responseCode
            // From status 400 up the body comes from errorStream, so error bodies are returned
            // rather than thrown; a null stream yields an empty body.
            val stream = if (status >= 400) c.errorStream else c.inputStream
            val body = stream?.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var n: Int
                while (input.read(buf).also { n = it } >= 0) {
                    // Checked before writing: a read that would cross the cap throws rather than truncating.
                    if (out.size() + n > MAX_BODY) throw IOException("response too large")
                    out.write(buf, 0, n)
                }
                out.toString(Charsets.UTF_8.name())
            }.orEmpty()
            HttpResponse(status, body)
        } finally {
            c.disconnect()
        }
    }

    override fun toString(): String = "HttpsUrlConnectionTransport"

    private companion object {
        const val TIMEOUT_MS: Int = 15_000
        /**
         * 1,048,576 bytes: with 1,044,480 already buffered, one more full 8192-byte read would
         * make 1,052,672 and throws.
         */
        const val MAX_BODY: Int = 1024 * 1024
    }
}
