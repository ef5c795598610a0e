/*
 * Sends one JSON request over HttpURLConnection and returns its status together with the body read
 * as UTF-8. Non-https URLs are refused before any connection is opened, and redirects are not
 * followed. Connecting and reading each time out after TIMEOUT_MS. The connection is disconnected
 * whether the call succeeds or throws.
 */
package com.dalvitro.evomonitor.push

import com.dalvitro.evomonitor.auth.HttpResponse
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * [PushHttp]의 표준 구현: https 전용, 리다이렉트 거부, 타임아웃,
 * 응답 ≤ [MAX_BODY]. 오류 상태도 본문을 돌려준다(호출부가 401/403 정책 적용).
 */
class HttpsPushHttp(private val accept: String = "application/json") : PushHttp {
    @Throws(IOException::class)
    override fun send(method: String, url: String, bearer: String, body: String): HttpResponse {
        if (!url.startsWith("https://")) throw IOException("https required")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                // A 3xx reply is returned as its own status instead of being followed.
                instanceFollowRedirects = false
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", accept)
                setRequestProperty("Authorization", "Bearer $bearer")
            }
            conn.outputStream.use { it.write(body.toByteArray()) }
            val status = conn.responseCode
            // Statuses of 400 and above come with the error stream, which may be null; a missing
            // stream yields an empty body.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val responseBody = stream?.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(4096)
                var n: Int
                var count = 0
                while (input.read(buf).also { n = it } >= 0) {
                    // The size check runs before writing, so a body of exactly 65,536 bytes passes
                    // and one more byte throws IOException.
                    if (count + n > MAX_BODY) throw IOException("response too large")
                    out.write(buf, 0, n)
                    count += n
                }
                out.toString(Charsets.UTF_8.name())
            }.orEmpty()
            return HttpResponse(status, responseBody)
        } finally {
            conn.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
        const val MAX_BODY = 65_536
    }

    override fun toString() = "HttpsPushHttp"
}
