package com.dalvitro.evomonitor

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import com.dalvitro.evomonitor.auth.AuthProfile
import com.dalvitro.evomonitor.auth.HttpResponse
import com.dalvitro.evomonitor.auth.OidcTokens
import com.dalvitro.evomonitor.auth.TokenStore
import com.dalvitro.evomonitor.report.ReportClient
import com.dalvitro.evomonitor.report.ReportHttp
import com.dalvitro.evomonitor.report.ReportImage
import com.dalvitro.evomonitor.report.ReportKind
import com.dalvitro.evomonitor.report.ReportModel
import com.dalvitro.evomonitor.report.ReportPhase
import com.dalvitro.evomonitor.report.ReportResult.FORBIDDEN
import com.dalvitro.evomonitor.report.ReportResult.NEED_LOGIN
import com.dalvitro.evomonitor.report.ReportResult.RATE_LIMITED
import com.dalvitro.evomonitor.report.ReportResult.REJECTED
import com.dalvitro.evomonitor.report.ReportResult.SENT
import com.dalvitro.evomonitor.report.ReportResult.UNAVAILABLE
import com.dalvitro.evomonitor.stubs.StandIns
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

private val JPEG = byteArrayOf(-1, -40, -1, -32, 1)

class SettingsTest : AppTest() {
    private fun openSettings() {
        launch()
        signIn("hong")
        waitText("seoul-hq")
        click("tab-settings")
        waitFor("settings") { hasTag("settings-account") }
    }

    private fun text(tag: String) = node(tag).config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    private fun enabled(tag: String) = node(tag).config.getOrNull(SemanticsProperties.Disabled) == null

    /** Settings shows the account from the token; the version and licenses pages open and go back; privacy opens. */
    @Test
    fun showsAccountAndAbout() {
        openSettings()
        assertEquals(
            listOf("홍길동", "hong", "hong@example.org", "운영팀"),
            listOf("name", "loginId", "email", "org").map { text("settings-account-$it") },
        )
        click("settings-version")
        assertEquals("버전 이름 0.9.1-dev.350 버전 코드 350", text("settings-version-name") + " " + text("settings-version-code"))
        click("settings-back")
        click("settings-licenses")
        assertTrue(hasTag("settings-page-licenses") && "Jetpack Compose" in texts())
        click("settings-back")
        assertTrue(hasTag("settings-account") && !hasTag("settings-page-licenses"))
        click("settings-privacy")
        assertEquals("https://docs.example/privacy", openedUrl())
    }

    /** Log out asks first: Cancel keeps the session, Log out ends it. */
    @Test
    fun logoutAsksFirst() {
        openSettings()
        click("settings-logout")
        click("logout-cancel")
        assertFalse(hasTag("logout-confirm"))
        assertTrue(app.graph.tokens.hasToken() && hasTag("settings-account"))
        click("settings-logout")
        click("logout-confirm")
        waitText("SSO로 로그인")
        assertFalse(app.graph.tokens.hasToken())
    }

    /** A report with title, message and a picked JPEG is sent and stored once; an empty message cannot be sent. */
    @Test
    fun sendsReportWithJpeg() {
        openSettings()
        click("settings-report")
        type("report-title", "홈 멈춤")
        assertFalse(enabled("report-send"))
        type("report-body", "홈에서 멈춥니다")
        // The app's FileProvider names the picked file (and its type); the bytes are served directly, since
        // closing a ParcelFileDescriptor under Robolectric needs java.io opened to it.
        val shot = FileProvider.getUriForFile(app, "com.dalvitro.evomonitor.updates", File(app.cacheDir, "updates/shot.jpg"))
        shadowOf(app.contentResolver).registerInputStream(shot, ByteArrayInputStream(JPEG))
        click("report-attach")
        val pick = shadowOf(activity).peekNextStartedActivityForResult()
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(shot))
        waitFor("the attachment") { hasTag("report-attach-preview") }
        click("report-send")
        waitFor("sent") { hasTag("report-sent") }
        val r = StandIns.reports.stored.single()
        assertEquals(listOf("hong", "bug", "홈 멈춤", "홈에서 멈춥니다", "1"), listOf(r.username, r.kind, r.title, r.body, "${r.imageCount}"))
    }

    /** A rejected report keeps the typed text and shows the error. */
    @Test
    fun rejectedReportKeepsText() {
        openSettings()
        StandIns.oidc.revoke("hong", "user")
        click("settings-report")
        type("report-body", "멈춥니다")
        click("report-send")
        waitText("보낼 권한이 없습니다")
        assertTrue("멈춥니다" in texts() && enabled("report-send"))
        assertTrue(StandIns.reports.stored.isEmpty())
    }
}

/** Rules the report rests on: ReportClient's checks and answer mapping, ReportModel's keys and send guard. */
class ReportRulesTest {
    private val tokens = TokenStore(MapStore()).apply { save(OidcTokens("a1", "r1", null, null), AuthProfile.PERSONAL) }

    /** Bearer and body of each POST. */
    private val posts = ArrayList<Pair<String, String>>()
    private var answer = HttpResponse(200, envelope("""{"id":"R-1"}"""))

    private fun envelope(text: String, isError: Boolean = false) =
        """{"jsonrpc":"2.0","id":1,"result":{"content":[{"type":"text","text":${JsonPrimitive(text)}}],"isError":$isError}}"""

    private fun client(url: String = "https://dispatch.example/mcp/bugs", http: ReportHttp = ReportHttp { _, bearer, body ->
        posts += bearer to body
        answer
    }) = ReportClient(url, http, tokens, {
        tokens.save(OidcTokens("a2", "r2", null, null), AuthProfile.PERSONAL)
        true
    }, "0.9.1", "Android 15")

    private fun keys() = posts.map { Regex("\"dedup_key\":\"([^\"]*)\"").find(it.second)!!.groupValues[1] }

    /** Out-of-limit title, body, key or image is rejected (and a non-https endpoint unavailable) before any POST. */
    @Test
    fun clientValidatesBeforeSending() {
        val c = client()
        fun send(title: String = "t", body: String = "b", key: String = "k-1", image: ReportImage? = null) =
            c.send(ReportKind.BUG, title, body, key, image)
        assertEquals(
            List(8) { REJECTED },
            listOf(
                send(title = " "), send(title = "x".repeat(201)), send(body = "\n "), send(body = "b".repeat(16_385)),
                send(key = " k"), send(key = "k_1"), send(image = ReportImage("image/png", JPEG)),
                send(image = ReportImage("image/jpeg", byteArrayOf(1, 2, 3))),
            ),
        )
        assertEquals(UNAVAILABLE, client("http://dispatch.example/mcp/bugs").send(ReportKind.BUG, "t", "b", "k"))
        assertTrue(posts.isEmpty())
        assertEquals(SENT, send(title = "x".repeat(200), body = "b".repeat(16_384), image = ReportImage("image/jpeg", JPEG)))
    }

    /** JSON or SSE (last data line) envelopes, isError codes, HTTP statuses, 401 retry and I/O failure map to results. */
    @Test
    fun clientMapsAnswers() {
        val c = client()
        val cases = listOf(
            HttpResponse(200, "event: message\ndata: ${envelope("{}", true)}\n\ndata: ${envelope("""{"id":"R-2"}""")}\n") to SENT,
            HttpResponse(200, envelope("""{"id":" "}""")) to UNAVAILABLE,
            HttpResponse(200, envelope("R-3")) to UNAVAILABLE,
            HttpResponse(200, """{"jsonrpc":"2.0","id":1,"error":{"code":-32601}}""") to UNAVAILABLE,
            HttpResponse(200, "event: ping\n") to UNAVAILABLE,
            HttpResponse(200, envelope("""{"error":"rate_limited"}""", true)) to RATE_LIMITED,
            HttpResponse(200, envelope("""{"error":"unauthorized"}""", true)) to NEED_LOGIN,
            HttpResponse(200, envelope("""{"error":"forbidden"}""", true)) to FORBIDDEN,
            HttpResponse(200, envelope("""{"error":"invalid_request","id":"R-4"}""", true)) to REJECTED,
            HttpResponse(200, envelope("""{"error":"boom"}""", true)) to UNAVAILABLE,
            HttpResponse(400, "") to REJECTED, HttpResponse(413, "") to REJECTED, HttpResponse(429, "") to RATE_LIMITED,
            HttpResponse(403, "") to FORBIDDEN, HttpResponse(500, "") to UNAVAILABLE, HttpResponse(401, "") to NEED_LOGIN,
        )
        assertEquals(cases.map { it.second }, cases.map { answer = it.first; c.send(ReportKind.BUG, "t", "b", "k") })
        // The 401 refreshes and resends once with the new token; the second 401 asks for sign-in.
        assertEquals(listOf("a1", "a2"), posts.takeLast(2).map { it.first })
        assertEquals(UNAVAILABLE, client(http = { _, _, _ -> throw IOException() }).send(ReportKind.BUG, "t", "b", "k"))
    }

    /** A retry of the same content reuses its key, changed content draws a new one, and SENT consumes it. */
    @Test
    fun modelReusesKeyForSameContent() {
        var n = 0
        val model = ReportModel(client(), CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined) { "k${++n}" }
        answer = HttpResponse(500, "")
        model.open()
        model.setTitle("t")
        model.setBody("fix")
        model.send()
        assertEquals(ReportPhase.EDITING to UNAVAILABLE, model.state.value.let { it.phase to it.error })
        model.setBody("fix ")
        model.send()
        model.attach { ReportImage("image/jpeg", JPEG) }
        model.send()
        answer = HttpResponse(200, envelope("""{"id":"R-1"}"""))
        model.send()
        assertEquals(ReportPhase.DONE, model.state.value.phase)
        model.open()
        model.setTitle("t")
        model.setBody("fix")
        model.attach { ReportImage("image/jpeg", JPEG) }
        model.send()
        assertEquals(listOf("k1", "k1", "k2", "k2", "k3"), keys())
    }

    /** While a report is sending, a second send, close, reopen or edit does nothing: one POST goes out. */
    @Test
    fun modelGuardsDoubleSend() {
        lateinit var model: ReportModel
        val during = ArrayList<ReportPhase>()
        model = ReportModel(client(http = { _, _, body ->
            posts += "" to body
            model.send()
            model.close()
            model.open()
            model.setBody("changed")
            during += model.state.value.phase
            answer
        }), CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined)
        model.open()
        model.setBody("fix")
        model.send()
        model.send()
        assertEquals(listOf(ReportPhase.SENDING), during)
        assertEquals(1, posts.size)
        assertEquals(ReportPhase.DONE, model.state.value.phase)
    }

    /** An exception the client lets through ends the send as UNAVAILABLE, so the form can close and send again. */
    @Test
    fun modelEndsSendingWhenTheClientThrows() {
        val model = ReportModel(client(http = { _, _, _ -> error("broken transport") }), CoroutineScope(Dispatchers.Unconfined), Dispatchers.Unconfined)
        model.open()
        model.setBody("fix")
        model.send()
        assertEquals(ReportPhase.EDITING to UNAVAILABLE, model.state.value.let { it.phase to it.error })
    }
}
