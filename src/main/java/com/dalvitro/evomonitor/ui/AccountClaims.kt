package com.dalvitro.evomonitor.ui

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JWT 의 payload 를 읽어 제시할 조각만 꺼낸다.
 *
 * 서명은 검증하지 않는다 — 토큰에서 보여 줄 문자열을 뽑아 올 뿐이다. 그래서 디코딩 오류는 예외로 새지 않고
 * [AccountProfile.UNKNOWN] 으로 무너진다.
 */
object AccountClaims {
    private const val MAX = 80
    private val json = Json { isLenient = false }

    /** access 토큰의 payload 를 제시할 형태로 만든다. */
    fun parse(accessToken: String?): AccountProfile {
        if (accessToken.isNullOrBlank()) return AccountProfile.UNKNOWN
        return try {
            val parts = accessToken.split('.')
            if (parts.size != 3) return AccountProfile.UNKNOWN
            val root = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
                as? JsonObject ?: return AccountProfile.UNKNOWN
            AccountProfile(
                name = DisplayName.compose(
                    root["family_name"].text(),
                    root["given_name"].text(),
                    root["preferred_username"].text(),
                ),
                username = root["preferred_username"].text(),
                email = root["email"].text(),
                badge = root["groups"].group(),
            )
        } catch (e: Exception) {
            // 스택 트레이스를 UI 로 흘리지 않고 조용히 모름으로 떨어진다.
            AccountProfile.UNKNOWN
        }
    }

    private fun JsonElement?.text(): String? =
        (this as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }
            ?.take(MAX)

    private fun JsonElement?.group(): String? =
        (this as? JsonArray)?.firstNotNullOfOrNull { it.text() }
            ?.let { it.trimEnd(*charArrayOf()).substringAfterLast('/').trim().takeIf(String::isNotEmpty) }
}
