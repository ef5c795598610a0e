/*
 * Sends a bug or improvement report as a JSON-RPC `tools/call` POST and maps the reply to a
 * ReportResult. First, send checks the endpoint and input limits and gets a token through
 * usableToken. It then builds the body once and loops, posting it while ApiAuthPolicy decides
 * whether to return, refresh and retry, or stop. A PROCEED response goes to outcome, which unwraps
 * the envelope through parseEnvelope and then the JSON string inside result.content[0].text.
 * Tokens are always read from the shared TokenStore, including right after a successful refresh.
 */
package com.dalvitro.evomonitor.report

import com.dalvitro.evomonitor.auth.ApiAuthAction
import com.dalvitro.evomonitor.auth.ApiAuthPolicy
import com.dalvitro.evomonitor.auth.HttpResponse
import com.dalvitro.evomonitor.auth.TokenStore
import java.io.IOException
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 버그/개선 제보를 MCP `tools/call`(`bug_report`)로 서버에 전송한다.
 *
 * 서버 응답은 JSON-RPC `result.content[0].text` 안에 JSON 문자열로 한 번 더 감싸진다.
 * `result.isError`가 참이면 이 내부 JSON의 `error` 필드로 상태를 나눈다.
 */
class ReportClient(
    url: String,
    private val http: ReportHttp,
    private val tokens: TokenStore,
    private val refresh: () -> Boolean,
    private val appVersion: String,
    private val osName: String,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Trimmed once, so available and every post see the same URL, and leading spaces cannot fail
    // the https check.
    private val endpoint = url.trim()

    // Only https counts; plain http or an empty URL makes send return UNAVAILABLE before any token
    // work.
    val available: Boolean get() = endpoint.startsWith("https://")

    /**
     * 제보를 전송한다. 제목/본문/dedup 키/이미지가 한도를 벗어나면 [ReportResult.REJECTED].
     */
    fun send(
        kind: ReportKind,
        title: String,
        body: String,
        dedupKey: String,
        image: ReportImage? = null,
    ): ReportResult {
        if (!available) return ReportResult.UNAVAILABLE
        // Input is checked before the token, so bad input never triggers a refresh; e.g. a dedup
        // key with an underscore or 101 characters fails DEDUP and gives REJECTED.
        if (!validTitle(title) || !validBody(body) || !DEDUP.matches(dedupKey)) return ReportResult.REJECTED
        if (image != null && !image.valid) return ReportResult.REJECTED

        var token = usableToken() ?: return ReportResult.NEED_LOGIN
        // Built outside the loop, so a retry after refresh resends the identical payload with only
        // the bearer changed.
        val request = buildPayload(kind, title, body, dedupKey, image)
        // Created per call, so any state the policy keeps covers only this send.
        val policy = ApiAuthPolicy()
        // Exits only through a return; each pass is one POST, and another pass happens only after
        // RELOGIN_ONCE with a successful refresh.
        while (true) {
            val res = try {
                http.post(endpoint, token, request)
            } catch (_: IOException) {
                // 네트워크 실패는 전송 불가로 돌려준다.
                return ReportResult.UNAVAILABLE
            }
            when (policy.onResponse(res.status)) {
                ApiAuthAction.PROCEED -> return outcome(res)
                ApiAuthAction.RELOGIN_ONCE -> {
                    // 토큰을 갱신하고 다시 보낸다.
                    if (!refresh()) return ReportResult.NEED_LOGIN
                    // Refresh only reports success, so the new token is reread from the store; a
                    // missing token even after success still means NEED_LOGIN.
                    token = tokens.load()?.accessToken ?: return ReportResult.NEED_LOGIN
                }
                ApiAuthAction.STOP_UNAUTHORIZED -> return ReportResult.NEED_LOGIN
                ApiAuthAction.NOTIFY_FORBIDDEN -> return ReportResult.FORBIDDEN
            }
        }
    }

    private fun buildPayload(
        kind: ReportKind,
        title: String,
        body: String,
        dedupKey: String,
        image: ReportImage?,
    ): String {
        // Title and body go as given, untrimmed, because validation trims only to measure length;
        // version and os are cut to 100 characters.
        return buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", 1)
            put("method", "tools/call")
            put("params", buildJsonObject {
                put("name", "bug_report")
                put("arguments", buildJsonObject {
                    put("product", PRODUCT)
                    put("kind", kind.wire)
                    put("dedup_key", dedupKey)
                    put("title", title)
                    put("body", body)
                    put("version", appVersion.take(MAX_SHORT))
                    put("os", osName.take(MAX_SHORT))
                    // The images key is left out when there is no image; otherwise it is a
                    // one-element array holding base64 data.
                    if (image != null) put(
                        "images",
                        buildJsonArray {
                            add(
                                buildJsonObject {
                                    put("mime_type", image.mimeType)
                                    put("data", Base64.getEncoder().encodeToString(image.bytes))
                                },
                            )
                        },
                    )
                })
            })
        }.toString()
    }

    /** HTTP 200의 `result.content[0].text`를 펼쳐 상태를 분기한다. */
    private fun outcome(res: HttpResponse): ReportResult {
        // Status is mapped before the body is read: 400 and 413 become REJECTED, 429 becomes
        // RATE_LIMITED, and any other non-200 becomes UNAVAILABLE.
        when (res.status) {
            400, 413 -> return ReportResult.REJECTED
            429 -> return ReportResult.RATE_LIMITED
        }
        if (res.status != 200) return ReportResult.UNAVAILABLE

        val envelope = parseEnvelope(res.body) ?: return ReportResult.UNAVAILABLE
        if (envelope["error"] != null) return ReportResult.UNAVAILABLE
        // jsonObject and jsonArray throw on the wrong element type, so runCatching turns shape
        // mismatches into UNAVAILABLE.
        val result = runCatching { envelope["result"]?.jsonObject }.getOrNull()
            ?: return ReportResult.UNAVAILABLE
        val text = runCatching {
            result["content"]?.jsonArray?.firstOrNull()?.jsonObject
                ?.get("text")?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: return ReportResult.UNAVAILABLE
        // The text is itself JSON, so it is parsed a second time; non-JSON text gives UNAVAILABLE
        // even when isError is set.
        val inner = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return ReportResult.UNAVAILABLE

        // A missing or non-boolean isError is treated as success.
        val isError = (result["isError"] as? JsonPrimitive)?.booleanOrNull == true
        if (isError) {
            return when (inner["error"]?.jsonPrimitive?.contentOrNull) {
                "rate_limited" -> ReportResult.RATE_LIMITED
                "unauthorized" -> ReportResult.NEED_LOGIN
                "forbidden" -> ReportResult.FORBIDDEN
                "invalid_request" -> ReportResult.REJECTED
                else -> ReportResult.UNAVAILABLE
            }
        }
        val id = inner["id"]?.jsonPrimitive?.contentOrNull
        // Success needs a non-blank id; e.g. {"id":""} or {} gives UNAVAILABLE.
        return if (id.isNullOrBlank()) ReportResult.UNAVAILABLE else ReportResult.SENT
    }

    /**
     * 본문이 `{`로 시작하면 그대로, 아니면 SSE로 보고 마지막 `data:` 줄의
     * JSON-RPC 엔벨로프를 꺼낸다.
     */
    private fun parseEnvelope(raw: String): JsonObject? {
        val text = raw.trim()
        // Example: "event: message\ndata: {…}" does not start with a brace, so the last data: line
        // is stripped to its JSON; a body with no data: line returns null.
        val json = if (text.startsWith("{")) text
        else text.lines().lastOrNull { it.startsWith("data:") }?.removePrefix("data:")?.trim()
            ?: return null
        return runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()
    }

    /** 유효한 액세스 토큰. 만료 임박이면 갱신을 시도하고, 갱신도 불가능하면 null(로그인 요구). */
    private fun usableToken(): String? {
        val current = tokens.load() ?: return null
        if (!current.isExpiring(nowSeconds())) {
            return current.accessToken
        }
        return if (refresh()) {
            tokens.load()?.accessToken
        } else {
            // 갱신에 실패해도 아직 만료되지 않은 토큰이면 그대로 쓴다. 없으면 로그인을 요구한다.
            if (current.expiresAtEpochSeconds != null &&
                current.expiresAtEpochSeconds <= nowSeconds()
            ) null else current.accessToken
        }
    }

    // Fixed text, so printing the client shows neither the endpoint nor the tokens.
    override fun toString(): String = "ReportClient"

    companion object {
        /** 제품 키. */
        const val PRODUCT = "MONITOR"

        /**
         * Public so callers can check limits before send; lengths are counted after trim.
         */
        const val TITLE_MAX = 200
        const val BODY_MAX = 16_384
        private const val DERIVED_TITLE_MAX = 80
        private const val MAX_SHORT = 100

        /**
         * Letters, digits and hyphens only, 1 to 100 characters; matches requires the whole key to
         * fit.
         */
        private val DEDUP = Regex("[A-Za-z0-9-]{1,100}")

        /** trim한 제목이 1..[TITLE_MAX]자인지 본다. */
        fun validTitle(title: String): Boolean =
            title.trim().length in 1..TITLE_MAX

        fun validBody(body: String): Boolean =
            body.trim().length in 1..BODY_MAX

        /**
         * 본문의 첫 비어 있지 않은 줄을 trim해 [DERIVED_TITLE_MAX]자까지 자른 제목.
         * 그런 줄이 없으면 빈 문자열.
         */
        fun deriveTitle(body: String): String =
            body.lineSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
                .take(DERIVED_TITLE_MAX)
                .trim()
    }
}
