package com.dalvitro.evomonitor.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Transport for the app-update checker, built on [HttpURLConnection].
 *
 * It is deliberately conservative: redirects are followed only same-origin
 * and https-only (and never with user-info), and downloads are capped.
 *
 * @throws IOException on configuration/protocol problems.
 */
class HttpsUpdateHttp(
    private val openConnection: (String) -> HttpURLConnection = { url ->
        URL(url).openConnection() as HttpURLConnection
    },
) : UpdateHttp {

    override fun getText(url: String, maxBytes: Int): String = open(url).use { conn ->
        conn.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // The cap is checked before writing, so the buffer never exceeds maxBytes. With
                // maxBytes 10_000, the second 8192-byte read throws.
                if (out.size() + n > maxBytes) throw TooLargeException()
                out.write(buffer, 0, n)
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            out.toString(Charsets.UTF_8.name())
        }
    }

    override fun download(url: String, dest: File, maxBytes: Long) {
        open(url).use { conn ->
            if (conn.contentLengthLong > maxBytes) throw TooLargeException()
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        if (total > maxBytes) throw TooLargeException()
                        output.write(buffer, 0, n)
                    }
                }
            }
        }
    }

    /** Open the connection, following at most [MAX_REDIRECTS] same-origin https hops. */
    private fun open(url: String): Connection {
        var current = url
        var hops = 0
        while (true) {
            val conn = connect(current)
            // Reading the status sends the request and blocks until headers arrive.
            val code = conn.responseCode
            if (code in 200..299) return Connection(conn)
            // Location is read before disconnect, because the headers are gone afterwards.
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (code !in REDIRECT_CODES) throw IOException("http status")
            // Post-increment lets hops 0, 1 and 2 through. With three redirects followed, a fourth
            // redirect throws.
            if (hops++ >= MAX_REDIRECTS) throw IOException("too many redirects")
            current = sameHostHttps(current, location) ?: throw IOException("redirect refused")
        }
    }

    private fun connect(url: String): HttpURLConnection {
        // Every hop, including the first URL, is refused unless it is https.
        if (!url.startsWith("https://")) throw IOException("https only")
        return openConnection(url).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
            // Redirects are handled by open() so that each hop passes through sameHostHttps.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "*/*")
        }
    }

    /** [HttpURLConnection] bundled so the finally-release is one close. */
    private class Connection(private val c: HttpURLConnection) : AutoCloseable {
        val inputStream: InputStream get() = c.inputStream
        val contentLengthLong: Long get() = c.contentLengthLong
        override fun close() = c.disconnect()
    }

    override fun toString(): String = "HttpsUpdateHttp"

    companion object {
        private const val MAX_REDIRECTS = 3

        /** Redirect statuses we are willing to follow. */
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

        /**
         * New https URL citing the same host (and effective port) as [from], or
         * null when the hop must be refused (downgrade to http, foreign host,
         * or any `user:pass@host` authority trick — userInfo is rejected).
         */
        internal fun sameHostHttps(from: String, location: String?): String? {
            if (location.isNullOrBlank()) return null
            return try {
                val origin = URI(from)
                // Relative Locations such as "/a.apk" resolve against the current URL and keep its
                // host and port.
                val target = origin.resolve(location.trim())
                if (target.scheme != "https" || target.userInfo != null) return null
                if (!target.host.equals(origin.host, ignoreCase = true)) return null
                if (target.port != origin.port) return null
                target.toString()
            } catch (e: Exception) {
                // A malformed Location or URL is refused, not thrown.
                null
            }
        }
    }
}
