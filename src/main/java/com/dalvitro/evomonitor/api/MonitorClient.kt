package com.dalvitro.evomonitor.api

import com.dalvitro.evomonitor.auth.ApiAuthAction
import com.dalvitro.evomonitor.auth.ApiAuthPolicy
import com.dalvitro.evomonitor.auth.TokenStore
import java.io.IOException

/**
 * 모니터 read-only API 클라이언트.
 *
 * 가드 순서: (1) 저장 토큰 상태·만료 확인 → 토큰이 없거나 이미 만료됐고 갱신도 실패하면 **`NeedLogin`
 * (하류 호출 안 함)**, (2) 경로에 보간할 값을 **검증**(깨지면 [Fetch.Unavailable]), (3) GET,
 * (4) [ApiAuthPolicy] 판정 — 재로그인 판정이면 **1회 silent 재로그인(실패 시 NeedLogin)**, 금지 판정이면
 * [Fetch.Forbidden], 200 만 파싱 → [Fetch.Ok].
 * 쓰기 경로는 없다(GET 만).
 *
 * Android 무의존 — 토큰은 [TokenStore], 갱신은 주입 [refresh].
 */
class MonitorClient(
    baseUrl: String,
    private val http: ApiHttp,
    private val tokens: TokenStore,
    /** silent 재로그인: 성공 시 true. 갱신된 토큰은 [tokens] 에서 다시 읽는다. */
    private val refresh: () -> Boolean,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // For example, "host/ " becomes "host". Paths always start with '/', so this avoids a double
    // slash.
    private val base: String = baseUrl.trim().trimEnd('/')

    /** 집계(federated) 통계 페치. */
    fun federated(): Fetch<Federated> = get("/api/stats/federated", ReadParsers::federated)

    fun overview(): Fetch<Overview> = get("/api/stats/overview", ReadParsers::overview)

    fun events(openOnly: Boolean, limit: Int = PAGE_LIMIT, cursor: String? = null): Fetch<EventsPage> {
        // 커서는 정수 문자열. 형식 위반이면 Unavailable.
        if (cursor != null && !CURSOR.matches(cursor)) return Fetch.Unavailable
        val state = if (openOnly) "open" else "all"
        // For example, 0 becomes 1 and 500 becomes 200.
        val l = limit.coerceIn(1, 200) // 거부하지 않고 1..200 으로 클램프
        // The cursor has already matched digits-only, so it is appended without encoding.
        val cur = if (cursor != null) "&cursor=$cursor" else ""
        return get("/api/stats/events?state=$state&limit=$l$cur", ReadParsers::events)
    }

    /** 한 target 의 최신 값. [targetId] 가 [TARGET_ID] 형식이 아니면 Unavailable. */
    fun latest(targetId: String): Fetch<Latest> {
        // The id is checked before it goes into the path, so '/', '?' or '%' cannot change the
        // route.
        if (!TARGET_ID.matches(targetId)) return Fetch.Unavailable
        return get("/api/stats/targets/$targetId/latest", ReadParsers::latest)
    }

    /**
     * target 의 시계열 페치. [peerId] 가 있으면 집계 경로
     * `/api/stats/federated/peers/{peer}/targets/{t}/series`, 없으면 `/api/stats/targets/{t}/series`.
     * [range] 화이트리스트(`24h|7d`)와 id 들을 **보간 전** 검증하고, 위반이면 Unavailable.
     */
    fun series(targetId: String, range: String, peerId: String? = null): Fetch<Stats> {
        if (!TARGET_ID.matches(targetId) || !RANGE.matches(range)) return Fetch.Unavailable
        if (peerId != null && !TARGET_ID.matches(peerId)) return Fetch.Unavailable
        val path = if (peerId == null) {
            "/api/stats/targets/$targetId/series?range=$range"
        } else {
            "/api/stats/federated/peers/$peerId/targets/$targetId/series?range=$range"
        }
        return get(path, ReadParsers::stats)
    }

    /** GET 후 인증 판정. 200 + 파싱 성공만 [Fetch.Ok]. */
    private fun <T> get(pathAndQuery: String, parse: (String) -> T?): Fetch<T> {
        // Each call gets its own policy, so relogin decisions are not shared between requests. The
        // loop repeats only after a successful refresh, using the freshly loaded token.
        var token = usableToken() ?: return Fetch.NeedLogin
        val policy = ApiAuthPolicy()
        while (true) {
            val res = try {
                http.get("$base$pathAndQuery", token)
            } catch (_: IOException) {
                // A transport failure is reported as Unavailable without a retry. Other exception
                // types are not caught here.
                return Fetch.Unavailable
            }
            when (policy.onResponse(res.status)) {
                ApiAuthAction.RELOGIN_ONCE -> {
                    if (!refresh()) return Fetch.NeedLogin
                    token = tokens.load()?.accessToken ?: return Fetch.NeedLogin
                }

                ApiAuthAction.STOP_UNAUTHORIZED -> return Fetch.NeedLogin

                // 본문은 파싱하지 않고 Forbidden 으로 돌려준다.
                ApiAuthAction.NOTIFY_FORBIDDEN -> return Fetch.Forbidden

                ApiAuthAction.PROCEED ->
                    return if (res.status == 200) {
                        val parsed = parse(res.body)
                        if (parsed == null) Fetch.Unavailable else Fetch.Ok(parsed) // 파싱 실패 = Unavailable
                    } else {
                        Fetch.Unavailable
                    }
            }
        }
    }

    /**
     * 호출에 쓸 토큰.
     *
     * 만료임박 → silent 선제 갱신 1시도. 갱신이 실패하면 만료 시각이 없거나 아직 지나지 않았을 때만
     * 현재 토큰을 쓰고, 이미 만료됐으면 null(→ NeedLogin).
     */
    private fun usableToken(): String? {
        val t = tokens.load() ?: return null // 토큰 없음 → NeedLogin
        if (!t.isExpiring(nowSeconds())) return t.accessToken
        // If the refresh succeeds but the store then holds no token, this yields null and the
        // caller returns NeedLogin.
        if (refresh()) return tokens.load()?.accessToken // 선제 갱신 성공 → 새 토큰
        val exp = t.expiresAtEpochSeconds
        // A token whose expiry equals the current second counts as expired. A missing expiry lets
        // the current token be tried.
        if (exp != null && exp <= nowSeconds()) return null
        return t.accessToken // 갱신 실패해도 만료 전이면 현재 토큰으로 시도
    }

    /** [base] 를 노출하지 않는다. */
    override fun toString(): String = "MonitorClient"

    companion object {
        /** [events] 기본 페이지 크기. */
        const val PAGE_LIMIT = 50

        /** 커서 형식: 정수 문자열(최대 20자리). */
        private val CURSOR = Regex("[0-9]{1,20}")

        /** 시계열 창 화이트리스트. */
        private val RANGE = Regex("24h|7d")

        /** 경로에 보간하는 id 화이트리스트 — `[A-Za-z0-9._-]` 만 허용해 URL 예약문자를 막는다. */
        private val TARGET_ID = Regex("[A-Za-z0-9._-]{1,64}")
    }
}
