package com.dalvitro.evomonitor.stubs

import java.io.File
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Stand-in for the monitor API on https://api.example, a small working replacement: the read-only stats
 * routes answered from monitor.json (event filtering and cursor paging, per-target lookups, series built
 * from each target's compact status/level strings) and the push device registry.
 *
 * Every route wants a live bearer of the sign-in stand-in (else 401) whose user, as the data stands now,
 * holds "user" or "admin" (else 403).
 */
class MonitorApiStandIn(private val dataDir: File, private val oidc: OidcStandIn) {
    private var data = JsonObject(emptyMap())
    private val registered = LinkedHashMap<String, String>()

    /** The registered push tokens, each with its platform. */
    val devices: Map<String, String>
        @Synchronized get() = registered.toMap()

    init {
        reset()
    }

    /** Back to monitor.json, with no device registered. */
    @Synchronized
    fun reset() {
        data = Json.parseToJsonElement(File(dataDir, "monitor.json").readText()).jsonObject
        registered.clear()
    }

    @Synchronized
    internal fun handle(call: StandInCall) {
        val user = oidc.liveUser(call.bearer) ?: return call.error(401, "unauthorized")
        if (!user.approved) return call.error(403, "forbidden")
        val path = call.path
        if (path == "/api/push/devices") return devices(call)
        if (call.method != "GET") return call.error(405, "method_not_allowed")
        val own = TARGET.matchEntire(path)?.groupValues
        val peer = PEER_TARGET.matchEntire(path)?.groupValues
        val answer = when {
            path == "/api/stats/federated" -> buildJsonObject {
                put("generatedAt", generatedAt)
                put("peers", JsonArray(peers().map { p ->
                    // A peer's open events are those of the targets it last reported, unknown without any.
                    val count = (p["targets"] as? JsonArray)?.sumOf { it.jsonObject.getValue("openEventCount").jsonPrimitive.int }
                    JsonObject(p + ("openEventCount" to (count?.let(::JsonPrimitive) ?: JsonNull)))
                }))
            }
            path == "/api/stats/overview" -> buildJsonObject {
                put("generatedAt", generatedAt)
                put("openEventCount", openEvents().size)
                put("targets", JsonArray(targets()))
            }
            path == "/api/stats/events" -> return events(call)
            own != null && own[2] == "latest" -> target(own[1])?.let {
                buildJsonObject {
                    put("targetId", own[1])
                    put("generatedAt", generatedAt)
                    put("metrics", data.getValue("latest").jsonObject[own[1]] ?: JsonArray(emptyList()))
                }
            }
            own != null -> target(own[1])?.let { stats(call, own[1], own[1]) ?: return }
            peer != null -> peers().firstOrNull { it["peerId"]?.jsonPrimitive?.content == peer[1] }
                ?.let { it["targets"] as? JsonArray }
                ?.firstOrNull { it.jsonObject["targetId"]?.jsonPrimitive?.content == peer[2] }
                ?.let { stats(call, "${peer[1]}/${peer[2]}", peer[2]) ?: return }
            else -> null
        }
        if (answer == null) call.error(404, "not_found") else call.json(200, answer)
    }

    private val generatedAt get() = data.getValue("generatedAt").jsonPrimitive.content

    private fun list(key: String) = data.getValue(key).jsonArray.map { it.jsonObject }

    private fun peers() = list("peers")

    private fun openEvents() = list("events").filter { it["state"]?.jsonPrimitive?.contentOrNull == "open" }

    /** This server's targets, each with the count of its open events. */
    private fun targets(): List<JsonObject> = list("targets").map { t ->
        JsonObject(t + ("openEventCount" to JsonPrimitive(openEvents().count { it["targetId"] == t["targetId"] })))
    }

    private fun target(id: String) = targets().firstOrNull { it["targetId"]?.jsonPrimitive?.content == id }

    /** One page of events, newest `lastSeenAt` first; the cursor is the offset of the next page. */
    private fun events(call: StandInCall) {
        val state = call.query["state"] ?: "all"
        val cap = data.getValue("pageCap").jsonPrimitive.int
        val limit = call.query["limit"]?.toIntOrNull() ?: cap
        val offset = call.query["cursor"]?.let { it.toIntOrNull() ?: -1 } ?: 0
        if (state != "open" && state != "all" || limit < 1 || offset < 0) return call.error(400, "invalid_request")
        val all = (if (state == "open") openEvents() else list("events"))
            .sortedByDescending { Instant.parse(it.getValue("lastSeenAt").jsonPrimitive.content) }
        val page = all.drop(offset).take(minOf(limit, cap))
        val next = offset + page.size
        call.json(200, buildJsonObject {
            put("items", JsonArray(page))
            if (next < all.size) put("nextCursor", next.toString())
        })
    }

    /**
     * The series of one target over [call]'s range: an up/down/unknown status series and a level series,
     * one point per bucket ending at `generatedAt`, from the strings under [key] ('u', 'd', '?' and level
     * digits, '-' for none). Null once answered with 400 for a bad range.
     */
    private fun stats(call: StandInCall, key: String, targetId: String): JsonObject? {
        val range = call.query["range"]
        val bucketMinutes = when (range) {
            "24h" -> 60
            "7d" -> 360
            else -> return null.also { call.error(400, "invalid_request") }
        }
        val spec = (data.getValue("series").jsonObject[key] as? JsonObject)?.get(range) as? JsonObject
        val status = spec?.get("status")?.jsonPrimitive?.content.orEmpty()
        val levels = spec?.get("level")?.jsonPrimitive?.content.orEmpty()
        val end = Instant.parse(generatedAt)
        fun time(index: Int, count: Int) = end.minusSeconds((count - 1 - index) * bucketMinutes * 60L).toString()
        val up = status.count { it == 'u' }
        val measured = up + status.count { it == 'd' }
        return buildJsonObject {
            put("targetId", targetId)
            put("range", range)
            put("generatedAt", generatedAt)
            put("bucketMinutes", bucketMinutes)
            put("uptimePercent", if (measured == 0) null else (up * 1000.0 / measured).roundToInt() / 10.0)
            putJsonArray("series") {
                if (status.isNotEmpty()) addJsonObject {
                    put("metricKey", "availability")
                    put("field", "up")
                    putJsonArray("points") {
                        status.forEachIndexed { i, c ->
                            addJsonObject {
                                put("t", time(i, status.length))
                                put("v", when (c) { 'u' -> "up"; 'd' -> "down"; else -> "unknown" })
                            }
                        }
                    }
                }
                if (levels.isNotEmpty()) addJsonObject {
                    put("metricKey", "cpu")
                    put("field", "level")
                    putJsonArray("levels") { LEVELS.forEach { add(it) } }
                    putJsonArray("points") {
                        levels.forEachIndexed { i, c ->
                            addJsonObject {
                                put("t", time(i, levels.length))
                                c.digitToIntOrNull()?.let { put("level", it); put("v", LEVELS[it]) }
                            }
                        }
                    }
                }
            }
        }
    }

    /** PUT registers a device token with its platform, DELETE removes it. */
    private fun devices(call: StandInCall) {
        val body = runCatching { Json.parseToJsonElement(call.body) as? JsonObject }.getOrNull()
        fun text(key: String) = (body?.get(key) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val token = text("token") ?: return call.error(400, "invalid_request")
        when (call.method) {
            "PUT" -> registered[token] = text("platform") ?: return call.error(400, "invalid_request")
            "DELETE" -> registered.remove(token)
            else -> return call.error(405, "method_not_allowed")
        }
        call.send(204, "text/plain", ByteArray(0))
    }

    private companion object {
        val TARGET = Regex("/api/stats/targets/([^/]+)/(latest|series)")
        val PEER_TARGET = Regex("/api/stats/federated/peers/([^/]+)/targets/([^/]+)/series")
        val LEVELS = listOf("low", "mid", "high")
    }
}
