package com.dalvitro.evomonitor.push

import com.dalvitro.evomonitor.auth.ApiAuthAction
import com.dalvitro.evomonitor.auth.ApiAuthPolicy
import com.dalvitro.evomonitor.auth.HttpResponse
import com.dalvitro.evomonitor.auth.OidcTokens
import com.dalvitro.evomonitor.auth.TokenStore
import java.io.IOException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `/api/push/devices`에 기기 토큰을 등록·해제한다.
 *
 * 인증 실패 정책: 재로그인 판정이면 [refresh]로 복구 후 재시도. 복구도 실패하거나 거부되면
 * **조용히 실패**(푸시는 부가 기능).
 */
class PushClient(
    baseUrl: String,
    private val http: PushHttp,
    private val tokens: TokenStore,
    private val refresh: () -> Boolean,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Trailing slashes are dropped to avoid a double slash before /api; a blank baseUrl makes
    // every send return false.
    private val base = baseUrl.trim().trimEnd('/')

    fun register(deviceToken: String): Boolean = send("PUT", deviceToken, freshBearer())

    /**
     * 성공 여부 반환. [bearer]를 넘기면 그 토큰으로 보낸다(로그아웃 정리용 — clear 전에 캡처한 토큰).
     * 없으면 register와 같은 규칙으로 토큰을 고른다.
     */
    fun unregister(deviceToken: String, bearer: String? = null): Boolean = send("DELETE", deviceToken, bearer ?: freshBearer())

    /** 저장된 OIDC access 토큰, 없으면 null. */
    fun currentBearer(): String? = tokens.load()?.accessToken

    private fun send(method: String, deviceToken: String, firstBearer: String?): Boolean {
        if (base.isEmpty() || deviceToken.isBlank()) return false
        // 보낼 토큰이 없으면 발송 시도 자체를 안 한다
        val startBearer = firstBearer ?: return false
        val body = buildJsonObject {
            put("token", deviceToken)
            // Only registration sends the platform; DELETE carries just the token.
            if (method == "PUT") put("platform", "android")
        }.toString()
        var bearer = startBearer
        val policy = ApiAuthPolicy()
        // Each send gets its own ApiAuthPolicy; every action except RELOGIN_ONCE leaves the loop.
        while (true) {
            val res = try {
                http.send(method, "$base/api/push/devices", bearer, body)
            } catch (_: IOException) {
                return false // 서버 꺼짐/네트워크 — 조용히
            }
            when (policy.onResponse(res.status)) {
                // A status the policy lets through counts as success only when 2xx.
                ApiAuthAction.PROCEED -> return res.status in 200..299
                ApiAuthAction.RELOGIN_ONCE -> {
                    if (!refresh()) return false
                    // The retry uses the token that refresh just stored; no stored token ends the
                    // attempt.
                    bearer = tokens.load()?.accessToken ?: return false
                }
                ApiAuthAction.STOP_UNAUTHORIZED, ApiAuthAction.NOTIFY_FORBIDDEN -> return false
            }
        }
    }

    /**
     * 만료가 임박한 토큰은 선제 갱신한다. 갱신이 실패하면 아직 만료되지 않은(또는 만료 정보가 없는)
     * 토큰은 그대로 쓰고, 이미 만료된 토큰이면 null.
     */
    private fun freshBearer(): String? {
        val token = tokens.load() ?: return null
        if (!token.isExpiring(nowSeconds())) return token.accessToken
        if (refresh()) return tokens.load()?.accessToken
        val expiresAt = token.expiresAtEpochSeconds
        // Fallback after a failed refresh: with expiresAt 1000, the old token is still used at now
        // 999 but gives null at now 1000.
        return token.accessToken.takeIf { expiresAt == null || expiresAt > nowSeconds() }
    }

    override fun toString() = "PushClient"
}
