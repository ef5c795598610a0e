package com.dalvitro.evomonitor

import com.dalvitro.evomonitor.auth.AuthCallbackHandler
import com.dalvitro.evomonitor.auth.AuthProfile
import com.dalvitro.evomonitor.auth.AuthTarget
import com.dalvitro.evomonitor.auth.AuthTargets
import com.dalvitro.evomonitor.auth.CallbackFailure
import com.dalvitro.evomonitor.auth.CallbackResult
import com.dalvitro.evomonitor.auth.DiscoveryRejection
import com.dalvitro.evomonitor.auth.DiscoveryResult
import com.dalvitro.evomonitor.auth.EncryptedKeyValueStore
import com.dalvitro.evomonitor.auth.HttpResponse
import com.dalvitro.evomonitor.auth.HttpTransport
import com.dalvitro.evomonitor.auth.KeyValueStore
import com.dalvitro.evomonitor.auth.LoginController
import com.dalvitro.evomonitor.auth.OidcClient
import com.dalvitro.evomonitor.auth.OidcDiscovery
import com.dalvitro.evomonitor.auth.OidcDiscoveryParser
import com.dalvitro.evomonitor.auth.OidcTokens
import com.dalvitro.evomonitor.auth.PendingAuthStore
import com.dalvitro.evomonitor.auth.PendingLogin
import com.dalvitro.evomonitor.auth.Pkce
import com.dalvitro.evomonitor.auth.TokenFailure
import com.dalvitro.evomonitor.auth.TokenResponseParser
import com.dalvitro.evomonitor.auth.TokenResult
import com.dalvitro.evomonitor.auth.TokenStore
import com.dalvitro.evomonitor.store.AndroidKeystoreBackend
import com.dalvitro.evomonitor.store.KeystoreSecretCipher
import com.dalvitro.evomonitor.stubs.StandIns
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    /** Sign-in as an approved user ends on the tabs, the session stored. */
    @Test
    fun signInAsApprovedUserShowsTheTabs() {
        launch()
        signIn("hong")
        waitText("seoul-hq")
        assertTrue(texts().containsAll(listOf("홈", "이벤트", "설정")))
        assertTrue(app.graph.tokens.hasToken())
    }

    /** A session an earlier build kept in plaintext moves, encrypted, into the token store at the app's start. */
    @Test
    fun plaintextSessionIsMigratedAtStart() {
        val claims = """{"resource_access":{"":{"roles":["user"]}}}"""
        val token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".unsigned"
        val legacy = app.getSharedPreferences("evo_monitor_tokens", 0)
        legacy.edit().putString("oidc.access_token", token).putString("oidc.profile", "PERSONAL").commit()
        launch()
        waitFor("the tabs") { hasTag("tab-home") }
        assertTrue(legacy.all.isEmpty())
        assertEquals(token, app.graph.tokens.load()?.accessToken)
        assertFalse(token in app.getSharedPreferences("evo_monitor_auth", 0).all.values)
    }

    /** An unapproved user waits on the pending screen; a re-check says still pending, and lets in once granted. */
    @Test
    fun pendingUserRechecksUntilApproved() {
        launch()
        signIn("pending")
        waitText("승인 대기 중")
        click("approval-recheck")
        waitText("아직 승인되지 않았습니다")
        StandIns.oidc.grant("pending", "user")
        click("approval-recheck")
        waitText("seoul-hq")
    }

    /** An unreachable issuer and a start cancelled from the app each land on the login screen with their notice. */
    @Test
    fun startFailsOnUnreachableIssuerAndCanBeCancelled() {
        launch()
        StandIns.stop()
        click("login-signin")
        waitText("로그인 서버에 연결할 수 없습니다")
        assertNull(openedUrl())
        StandIns.start()
        click("login-signin")
        waitFor("the browser to open") { openedUrl() != null }
        click("login-cancel")
        waitText("로그인을 취소했습니다")
        assertTrue(hasTag("login-signin") && !hasTag("login-cancel"))
    }

    /** Sign-out drops the stored session, returns to the login screen and opens the provider's logout page. */
    @Test
    fun signOutReturnsToLoginAndOpensTheLogoutPage() {
        launch()
        signIn("pending")
        waitText("승인 대기 중")
        click("approval-logout")
        waitText("SSO로 로그인")
        assertFalse(app.graph.tokens.hasToken())
        var url: String? = null
        waitFor("the logout page") { openedUrl()?.also { url = it } != null }
        assertTrue(url, url!!.startsWith("https://auth-dev.company.example/realms/evo/protocol/openid-connect/logout?"))
        assertTrue(url, "id_token_hint=" in url!!)
    }

    /** An API call refused with 401 refreshes the session once and succeeds on the retry. */
    @Test
    fun refusedApiCallRefreshesOnceAndRetries() {
        launch()
        signIn("hong")
        waitText("seoul-hq")
        // The access token dies at the provider while the app still holds it for fresh.
        StandIns.oidc.clock = { System.currentTimeMillis() / 1000 + 301 }
        click("tab-events")
        waitFor("the events") { hasTag("event-E-1001") }
        assertEquals(1, StandIns.oidc.refreshGrants)
    }

    /** A callback is redeemed once, only on our redirect and with the pending state; errors and failed exchanges are refused. */
    @Test
    fun callbackRules() {
        val pending = PendingAuthStore()
        var exchange: TokenResult = TokenResult.Success(OidcTokens("a", "r", null, null))
        val handler = AuthCallbackHandler(pending, { _, _ -> exchange }, "kr.evo.monitor", "/oauth2redirect")
        val discovery = OidcDiscovery("https://i.example", "https://i.example/auth", "https://i.example/token", null)
        fun begin() = pending.begin(PendingLogin(AuthProfile.ORGANIZATION, Pkce("v", "c", "s1"), discovery))
        fun reason(query: String, at: String = "kr.evo.monitor:/oauth2redirect") =
            (handler.handle("$at?$query") as CallbackResult.Failure).reason
        val back = "state=s1&code=x"
        begin()
        assertEquals(CallbackFailure.SCHEME_OR_PATH_MISMATCH, reason(back, "kr.evo.monitor:/elsewhere"))
        assertEquals(CallbackFailure.STATE_MISMATCH, reason("state=s2&code=x"))
        // The mismatch used the pending login up.
        assertEquals(CallbackFailure.STATE_ALREADY_USED, reason(back))
        begin()
        val success = handler.handle("kr.evo.monitor:/oauth2redirect?$back") as CallbackResult.Success
        assertEquals(AuthProfile.ORGANIZATION, success.profile)
        assertEquals(CallbackFailure.STATE_ALREADY_USED, reason(back))
        begin()
        assertEquals(CallbackFailure.STATE_MISSING, reason("code=x"))
        begin()
        assertEquals(CallbackFailure.PROVIDER_ERROR, reason("state=s1&error=access_denied"))
        begin()
        exchange = TokenResult.Failure(TokenFailure.SERVER)
        assertEquals(CallbackFailure.UNAVAILABLE, reason(back))
        begin()
        exchange = TokenResult.Failure(TokenFailure.INVALID_GRANT)
        assertEquals(CallbackFailure.EXCHANGE_REJECTED, reason(back))
    }

    /** Discovery is accepted only for our issuer, with PKCE S256 and https endpoints. */
    @Test
    fun discoveryRejections() {
        val good = OidcDiscovery(ISSUER, "$ISSUER/auth", "$ISSUER/token", "$ISSUER/logout")
        assertEquals(DiscoveryResult.Accepted(good), OidcDiscoveryParser.parse(discoveryDoc(), ISSUER))
        assertTrue(OidcDiscoveryParser.parse(discoveryDoc(issuer = "$ISSUER/"), ISSUER) is DiscoveryResult.Accepted)
        for ((body, reason) in listOf(
            "<html>" to DiscoveryRejection.BAD_DOCUMENT,
            discoveryDoc(token = "") to DiscoveryRejection.BAD_DOCUMENT,
            discoveryDoc(issuer = "https://other.example/realms/evo") to DiscoveryRejection.ISSUER_MISMATCH,
            discoveryDoc(methods = "\"plain\"") to DiscoveryRejection.PKCE_S256_UNSUPPORTED,
            discoveryDoc(end = "http://auth.example/logout") to DiscoveryRejection.INSECURE_ENDPOINT,
        )) assertEquals(body, DiscoveryResult.Rejected(reason), OidcDiscoveryParser.parse(body, ISSUER))
    }

    /** Token responses are classed by status and error code; a success makes the expiry absolute. */
    @Test
    fun tokenResponseClasses() {
        fun failure(status: Int, body: String) = (TokenResponseParser.parse(body, status, 1000) as TokenResult.Failure).reason
        assertEquals(TokenFailure.UNAUTHORIZED, failure(401, """{"error":"invalid_grant"}"""))
        assertEquals(TokenFailure.SERVER, failure(404, ""))
        assertEquals(TokenFailure.SERVER, failure(503, ""))
        assertEquals(TokenFailure.INVALID_GRANT, failure(400, """{"error":"invalid_grant"}"""))
        assertEquals(TokenFailure.REJECTED, failure(400, """{"error":"invalid_client"}"""))
        assertEquals(TokenFailure.REJECTED, failure(400, "<html>"))
        assertEquals(TokenFailure.BAD_RESPONSE, failure(200, """{"token_type":"Bearer"}"""))
        assertEquals(TokenFailure.BAD_RESPONSE, failure(200, "<html>"))
        val body = """{"access_token":"a","refresh_token":"","expires_in":300,"scope":"openid"}"""
        val t = (TokenResponseParser.parse(body, 200, 1000) as TokenResult.Success).tokens
        assertEquals(listOf("a", null, 1300L, null), listOf(t.accessToken, t.refreshToken, t.expiresAtEpochSeconds, t.idToken))
    }

    /**
     * A refresh that waited out another caller's rotation reports success without a second grant; a
     * refused grant clears the session, server trouble keeps it.
     */
    @Test
    fun refreshRotationAndFailures() {
        val tokens = TokenStore(MapStore())
        tokens.save(OidcTokens("a1", "r1", null, null), AuthProfile.PERSONAL)
        val grants = AtomicInteger()
        val inGrant = CountDownLatch(1)
        val release = CountDownLatch(1)
        var answer = HttpResponse(200, """{"access_token":"a2","refresh_token":"r2"}""")
        val transport = object : HttpTransport {
            override fun get(url: String) = HttpResponse(200, discoveryDoc())
            override fun postForm(url: String, form: String): HttpResponse {
                grants.incrementAndGet()
                inGrant.countDown()
                release.await()
                return answer
            }
        }
        val targets = object : AuthTargets {
            override fun targetFor(profile: AuthProfile) = AuthTarget.create(ISSUER, "https://api.example")
        }
        val login = LoginController(targets, tokens, { OidcClient(it, transport) })
        var first = false
        var second = false
        val a = thread { first = login.refresh() }
        inGrant.await()
        val b = thread { second = login.refresh() }
        while (b.state != Thread.State.BLOCKED) Thread.sleep(1)
        release.countDown()
        a.join()
        b.join()
        assertTrue(first && second)
        assertEquals(1, grants.get())
        assertEquals("r2", tokens.load()?.refreshToken)

        answer = HttpResponse(503, "")
        assertFalse(login.refresh())
        assertEquals("a2", tokens.load()?.accessToken)
        answer = HttpResponse(400, """{"error":"invalid_grant"}""")
        assertFalse(login.refresh())
        assertFalse(tokens.hasToken())
    }

    /** Tokens round-trip sealed under the keystore key, bound to their key; a value that fails to open reads as absent. */
    @Test
    fun encryptedStoreRoundTrip() {
        val inner = MapStore()
        val cipher = KeystoreSecretCipher(AndroidKeystoreBackend)
        TokenStore(EncryptedKeyValueStore(inner, cipher)).save(OidcTokens("a", "r", 1300, "i"), AuthProfile.ORGANIZATION)
        assertFalse(inner.map.values.any { it in setOf("a", "r", "1300", "i", "ORGANIZATION") })
        val reopened = TokenStore(EncryptedKeyValueStore(inner, cipher))
        val t = reopened.load()!!
        assertEquals(listOf("a", "r", 1300L, "i"), listOf(t.accessToken, t.refreshToken, t.expiresAtEpochSeconds, t.idToken))
        assertEquals(AuthProfile.ORGANIZATION, reopened.profile())

        val store = EncryptedKeyValueStore(inner, cipher)
        val sealed = inner.map.getValue("oidc.access_token")
        assertNull(EncryptedKeyValueStore(inner, KeystoreSecretCipher(AndroidKeystoreBackend, "evo.test.absent")).get("oidc.access_token"))
        inner.map["moved"] = sealed
        inner.map["tampered"] = sealed.replaceRange(20, 21, if (sealed[20] == 'A') "B" else "A")
        inner.map["plain"] = "a"
        for (key in listOf("moved", "tampered", "plain")) assertNull(key, store.get(key))
        inner.map["oidc.access_token"] = inner.map.getValue("tampered")
        assertFalse(TokenStore(store).hasToken())
    }

    /** The plaintext session moves into an empty target only, the plaintext is always dropped, and failures stay inside. */
    @Test
    fun migrateFromPlaintext() {
        val plain = mapOf("oidc.access_token" to "a", "oidc.refresh_token" to "r", "oidc.expires_at" to "1300", "oidc.profile" to "PERSONAL")
        val legacy = MapStore(plain.toMutableMap())
        val target = MapStore()
        TokenStore.migrateFromPlaintext(legacy, target)
        assertEquals(plain, target.map)
        assertTrue(legacy.map.isEmpty())

        legacy.map.putAll(plain + ("other" to "x"))
        val existing = MapStore(mutableMapOf("oidc.access_token" to "new"))
        TokenStore.migrateFromPlaintext(legacy, existing)
        assertEquals(mapOf("oidc.access_token" to "new"), existing.map)
        assertEquals(mapOf("other" to "x"), legacy.map)

        legacy.map.putAll(plain)
        val failing = object : KeyValueStore by MapStore() {
            override fun put(values: Map<String, String>) {
                throw IOException("disk full")
            }
        }
        TokenStore.migrateFromPlaintext(legacy, failing)
        assertEquals(mapOf("other" to "x"), legacy.map)
    }

    private companion object {
        const val ISSUER = "https://auth.example/realms/evo"

        fun discoveryDoc(
            issuer: String = ISSUER,
            token: String = "$ISSUER/token",
            methods: String = "\"S256\"",
            end: String = "$ISSUER/logout",
        ) = """{"issuer":"$issuer","authorization_endpoint":"$ISSUER/auth","token_endpoint":"$token",""" +
            """"end_session_endpoint":"$end","code_challenge_methods_supported":[$methods],"grant_types_supported":[]}"""
    }
}
