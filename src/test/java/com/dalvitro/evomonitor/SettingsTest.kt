package com.dalvitro.evomonitor

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import com.dalvitro.evomonitor.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun openSettings() {
        launch()
        StandIns.oidc.signInAs = "hong"
        click("login-signin")
        waitFor("the browser to open") { shadowOf(app).peekNextStartedActivity() != null }
        val u = checkNotNull(openedUrl())
        System.err.println("DBG url=$u")
        val c = java.net.URL(u).openConnection() as java.net.HttpURLConnection
        c.instanceFollowRedirects = false
        System.err.println("DBG status=${c.responseCode} loc=${c.getHeaderField("Location")}")
        controller.newIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(c.getHeaderField("Location"))))
        idle()
        repeat(20) { idle(200); Thread.sleep(200) }
        System.err.println("DBG texts=${texts()} token=${app.graph.tokens.hasToken()} state=${app.graph.auth.state.value}")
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

    /** A report with title, message and one JPEG is sent and stored; an empty message cannot be sent. */
    @Test
    fun sendsReportWithJpeg() {
        openSettings()
        click("settings-report")
        type("report-title", "홈 멈춤")
        assertFalse(enabled("report-send"))
        type("report-body", "홈에서 멈춥니다")
        val shot = File(app.cacheDir, "updates/shot.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(-1, -40, -1, -32, 1)) }
        click("report-attach")
        val pick = shadowOf(activity).peekNextStartedActivityForResult()
        shadowOf(activity).receiveResult(
            pick.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "com.dalvitro.evomonitor.updates", shot)),
        )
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
