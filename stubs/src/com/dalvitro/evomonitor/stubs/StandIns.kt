package com.dalvitro.evomonitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stand-in for the app's servers: one HTTPS server on this machine that answers for every host name the
 * app calls (the JVM hosts file points them here) and hands each request to the stand-in of its `Host`:
 * the sign-in service ([oidc]), the monitor API ([api]), the bug-report endpoint ([reports]) and the
 * update server ([updates]).
 *
 * The server binds the address `api.example` resolves to, on `standin.port` (443), with the keystore
 * `standin.keystore`; the stand-ins read their data from `standin.data`.
 */
object StandIns {
    private const val PASSWORD = "standin"

    /** Folder of the data files (users.json, monitor.json); the update files sit beside it in update/. */
    val dataDir = File(System.getProperty("standin.data", "stubs/data"))

    val oidc = OidcStandIn(dataDir)
    val api = MonitorApiStandIn(dataDir, oidc)
    val reports = BugReportStandIn(oidc)
    val updates = UpdateStandIn(File(dataDir.parentFile, "update"))

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** Starts the server once; later calls while it runs do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = PASSWORD.toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("standin.keystore")).use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        val address = InetSocketAddress(InetAddress.getByName("api.example"), System.getProperty("standin.port", "443").toInt())
        val pool = Executors.newFixedThreadPool(4)
        server = HttpsServer.create(address, 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> dispatch(exchange) }
            this.executor = pool
            start()
        }
        executor = pool
    }

    /** Takes the server down at once, so [start] can bind the same port again. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Restores every stand-in to the state of its data files. */
    fun reset() {
        oidc.reset()
        api.reset()
        reports.reset()
        updates.reset()
    }

    private fun dispatch(exchange: HttpExchange) {
        val call = StandInCall(exchange)
        try {
            when (call.host) {
                "auth-dev.company.example", "org-auth-dev.company.example" -> oidc.handle(call)
                "api.example" -> api.handle(call)
                "dispatch.example" -> reports.handle(call)
                "repo.example" -> updates.handle(call)
                else -> call.text(404, "unknown host")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { call.text(500, "stand-in failure") }
        } finally {
            exchange.close()
        }
    }
}

/** One request to a stand-in, and the means to answer it. */
class StandInCall(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    /** The token of an `Authorization: Bearer …` header, or null. */
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    /** The body read as an `application/x-www-form-urlencoded` form. */
    fun form(): Map<String, String> = parseForm(body)

    fun json(status: Int, value: JsonElement) = send(status, "application/json", value.toString().toByteArray())

    /** A JSON `{"error": code}` answer. */
    fun error(status: Int, code: String) = json(status, buildJsonObject { put("error", code) })

    fun text(status: Int, text: String) = send(status, "text/plain; charset=utf-8", text.toByteArray())

    fun redirect(location: String) {
        exchange.responseHeaders.set("Location", location)
        send(302, "text/plain", ByteArray(0))
    }

    fun send(status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        // -1 announces no body (a 0 would mean chunked).
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }
}
