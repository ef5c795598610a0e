/*
 * Answers JSON-RPC posts to /mcp/bugs: handle checks path and method, parses the request, finds
 * the bearer's user through OidcStandIn.liveUser, then validates the bug_report arguments, each
 * image through validImage, before storing. Failures come back either as rpcError objects or as
 * tool results with isError true and an error word as text. One report list is shared by handle,
 * stored and reset, all synchronized; a repeated dedup_key returns the earlier report's id without
 * storing again.
 */
package com.dalvitro.evomonitor.stubs

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Stand-in for the bug-report MCP endpoint at https://dispatch.example/mcp/bugs, a small working
 * replacement: JSON-RPC `tools/call` of `bug_report`, with the bearer checked like the monitor API,
 * the arguments validated, reports stored once per `dedup_key`, and the answer (the report id, or
 * the error) as JSON text in `result.content[0].text`.
 */
class BugReportStandIn(private val oidc: OidcStandIn) {
    /** One stored report. */
    data class Report(
        val id: String,
        val username: String,
        val kind: String,
        val dedupKey: String,
        val title: String,
        val body: String,
        val version: String,
        val os: String,
        val imageCount: Int,
    )

    private val reports = ArrayList<Report>()

    /** The reports stored so far, oldest first. */
    val stored: List<Report>
        @Synchronized get() = reports.toList()

    /** Back to no reports. */
    @Synchronized
    fun reset() = reports.clear()

    @Synchronized
    internal fun handle(call: StandInCall) {
        if (call.path != "/mcp/bugs") return call.text(404, "not found")
        if (call.method != "POST") return call.text(405, "method not allowed")
        val request = runCatching { Json.parseToJsonElement(call.body) as? JsonObject }.getOrNull()
            ?: return call.json(400, rpcError(JsonNull, -32700, "parse error"))
        val id = request["id"] ?: JsonNull
        val user = oidc.liveUser(call.bearer) ?: return call.json(401, result(id, true, "error" to "unauthorized"))
        if (!user.approved) return call.json(200, result(id, true, "error" to "forbidden"))
        val params = request["params"] as? JsonObject
        if (request["method"] != JsonPrimitive("tools/call") || params?.get("name") != JsonPrimitive("bug_report")) {
            return call.json(200, rpcError(id, -32601, "method not found"))
        }
        val arguments = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        fun text(key: String) = (arguments[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val dedupKey = text("dedup_key").orEmpty()
        val title = text("title").orEmpty()
        val body = text("body").orEmpty()
        val images = arguments["images"] ?: JsonArray(emptyList())
        val valid = text("product") == "MONITOR" && text("kind") in setOf("bug", "improvement") &&
            DEDUP.matches(dedupKey) && title.trim().length in 1..200 && body.trim().length in 1..16_384 &&
            !text("version").isNullOrBlank() && !text("os").isNullOrBlank() && (images as? JsonArray)?.all(::validImage) == true
        if (!valid) return call.json(200, result(id, true, "error" to "invalid_request"))
        // A repeated dedup_key names the report already stored.
        val report = reports.firstOrNull { it.dedupKey == dedupKey } ?: Report(
            "R-${reports.size + 1}", user.username, text("kind")!!, dedupKey, title, body,
            text("version")!!, text("os")!!, (images as JsonArray).size,
        ).also { reports.add(it) }
        call.json(200, result(id, false, "id" to report.id))
    }

    /** A JPEG of at most 1 MiB, base64 in `data`. */
    private fun validImage(image: JsonElement): Boolean {
        val fields = image as? JsonObject ?: return false
        if (fields["mime_type"] != JsonPrimitive("image/jpeg")) return false
        val bytes = runCatching {
            Base64.getDecoder().decode((fields["data"] as? JsonPrimitive)?.contentOrNull.orEmpty())
        }.getOrNull() ?: return false
        return bytes.size in 3..1_048_576 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
    }

    private companion object {
        val DEDUP = Regex("[A-Za-z0-9-]{1,100}")

        /** A tool result whose text is the JSON object {[answer]}. */
        fun result(id: JsonElement, isError: Boolean, answer: Pair<String, String>) = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            putJsonObject("result") {
                putJsonArray("content") {
                    addJsonObject {
                        put("type", "text")
                        put("text", buildJsonObject { put(answer.first, answer.second) }.toString())
                    }
                }
                put("isError", isError)
            }
        }

        fun rpcError(id: JsonElement, code: Int, message: String) = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            putJsonObject("error") {
                put("code", code)
                put("message", message)
            }
        }
    }
}
