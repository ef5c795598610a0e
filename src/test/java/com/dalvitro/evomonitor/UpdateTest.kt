/*
 * Robolectric UI tests drive the settings tab, the install prompt and auto-install through
 * UpdateModel, and plain JUnit tests pin down UpdateClient's signed download, version parsing and
 * comparison, the same-host redirect check and the update policies. The UI tests reach the update
 * server through StandIns and stop, start or reset it mid-test. Other tests swap in ReadyFeature,
 * which answers every callback at once, so an assertion can follow each call directly.
 * UpdateRulesTest signs its own sums file with a fresh EC key and serves files from an in-memory
 * map. It counts downloads to prove that a verified file is reused and that a refusal comes before
 * any download.
 */
package com.dalvitro.evomonitor

import android.content.Intent
import androidx.activity.compose.setContent
import com.dalvitro.evomonitor.stubs.StandIns
import com.dalvitro.evomonitor.ui.EvoMonitorTheme
import com.dalvitro.evomonitor.ui.MonitorRoot
import com.dalvitro.evomonitor.update.ApkInstaller
import com.dalvitro.evomonitor.update.AutoCheckPolicy
import com.dalvitro.evomonitor.update.AutoInstallPolicy
import com.dalvitro.evomonitor.update.HttpsUpdateHttp
import com.dalvitro.evomonitor.update.InstallPromptPolicy
import com.dalvitro.evomonitor.update.InstallState
import com.dalvitro.evomonitor.update.LatestVersion
import com.dalvitro.evomonitor.update.ReleaseCheck
import com.dalvitro.evomonitor.update.ReleaseSignature
import com.dalvitro.evomonitor.update.TooLargeException
import com.dalvitro.evomonitor.update.UpdateCheck
import com.dalvitro.evomonitor.update.UpdateClient
import com.dalvitro.evomonitor.update.UpdateClient.Result
import com.dalvitro.evomonitor.update.UpdateFailure
import com.dalvitro.evomonitor.update.UpdateFeature
import com.dalvitro.evomonitor.update.UpdateHttp
import com.dalvitro.evomonitor.update.UpdateModel
import com.dalvitro.evomonitor.update.UpdateNotificationPolicy
import com.dalvitro.evomonitor.update.UpdateState
import com.dalvitro.evomonitor.update.UpdateUi
import com.dalvitro.evomonitor.update.parseLatestVersion
import java.io.File
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf

/**
 * UI tests that run on the app and activity set up by AppTest; each test signs in or builds its
 * own UpdateModel on the app graph's shared updatePrefs.
 */
class UpdateTest : AppTest() {
    /**
     * Each newFolder call gives a fresh directory that is removed after the test, so a VERSION
     * written in one test never leaks into another.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The version a check is expected to find newer; ReadyFeature reports it with run code 360,
     * above the 350 that show passes as the current code.
     */
    private val next = "0.9.2-dev.360"

    /**
     * The tab is waited for first, because a click on a tag that is not composed yet would fail.
     */
    private fun settings() {
        waitFor("the tabs") { hasTag("tab-settings") }
        click("tab-settings")
    }

    /** Settings shows the up-to-date answer, a failed check with the server down, then the newer version. */
    @Test
    fun settingsCheckShowsEachAnswer() {
        // Serves a VERSION naming run 350, so the first check is expected to land on the
        // up-to-date text before the server is stopped.
        StandIns.updates.dir = tmp.newFolder().apply { File(this, "VERSION").writeText("0.9.1-dev.350\n") }
        launch()
        signIn()
        settings()
        waitText("최신 버전입니다")
        // With the server down, the manual check fails at the network level and must show the
        // failure text rather than the last answer.
        StandIns.stop()
        click("settings-update-check")
        waitText("업데이트를 확인하지 못했습니다")
        StandIns.start()
        // The test expects reset to drop the folder set above, so the next check sees the newer
        // default release.
        StandIns.updates.reset()
        click("settings-update-check")
        waitText("새 버전 $next")
    }

    /** Installing the stand-in's unsigned release ends in the signature failure. */
    @Test
    fun settingsInstallRefusesTheUnsignedRelease() {
        launch()
        signIn()
        settings()
        // Only the tag is awaited here; the click follows once the install button is composed.
        waitFor("the install button") { hasTag("settings-update-install") }
        click("settings-update-install")
        waitText("업데이트 실패: 서명을 확인하지 못했습니다")
    }

    /** The prompt shows for a ready version; Later hides it for that version, also after a restart. */
    @Test
    fun installPromptLaterStaysHidden() {
        launch()
        signIn()
        waitFor("the tabs") { hasTag("tab-settings") }
        val prompt = "새 버전 ${next}을 설치할까요?"
        val feature = ReadyFeature(next)
        // ReadyFeature answers synchronously, so check() has finished and ready is set before the
        // content is shown.
        show(UpdateModel(feature, app.graph.updatePrefs).apply { check() })
        waitText(prompt)
        click("나중에")
        assertFalse(prompt in texts())
        // A second model on the same updatePrefs acts as a restart, so the dismissal must come
        // from the saved prefs and not from the first model's memory.
        val restarted = UpdateModel(feature, app.graph.updatePrefs).apply { check() }
        show(restarted)
        // The version is still ready, so the prompt stays hidden because of the dismissal and not
        // because nothing is ready.
        assertEquals(next, restarted.ready.value)
        assertFalse(prompt in texts())
        // Neither showing the prompt nor dismissing it may start an install.
        assertEquals(emptyList<String>(), feature.installs)
    }

    private fun show(model: UpdateModel) {
        // Replaces the activity's content with MonitorRoot bound to the given model, as version
        // 0.9.1-dev.350 with run code 350; idle() lets composition settle before any text is read.
        activity.setContent { EvoMonitorTheme { MonitorRoot(app.graph, model, "0.9.1-dev.350", 350) } }
        idle()
    }

    /** With auto-install on, a ready version goes to the installer when the app comes to the foreground, and only once. */
    @Test
    fun autoInstallStartsInTheForeground() {
        // Auto-install is turned on before the model is built, so the model sees it from the
        // start.
        app.graph.updatePrefs.setAutoInstall(true)
        val feature = ReadyFeature(next)
        val model = UpdateModel(feature, app.graph.updatePrefs)
        model.check()
        // A successful check alone installs nothing while the app is not in the foreground.
        assertEquals(emptyList<String>(), feature.installs)
        // Setting the flag runs the install at once; ReadyFeature records it synchronously, so the
        // next assertion can read it.
        model.foreground = true
        assertEquals(listOf(next), feature.installs)
        // The UI still reports the version as available after the Launched state.
        assertEquals(UpdateUi.Available(next), model.ui.value)
        model.foreground = false
        // Leaving and re-entering the foreground must not hand the same version to the installer a
        // second time.
        model.foreground = true
        assertEquals(listOf(next), feature.installs)
    }

    /** A cached APK goes to the package installer as a readable FileProvider content URI. */
    @Test
    fun launchInstallHandsAContentUri() {
        // The APK must lie in the download directory for the FileProvider path to map it.
        val apk = File(ApkInstaller.downloadDir(app).apply { mkdirs() }, "evo-monitor-$next.apk").apply { writeText("apk") }
        assertTrue(ApkInstaller.launchInstall(app, apk))
        // Robolectric records the started intent instead of launching anything, and this call
        // reads it back.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URI is built from the authority com.dalvitro.evomonitor.updates, the path segment
        // updates and the file name, so evo-monitor-0.9.2-dev.360.apk ends up as the last segment.
        assertEquals("content://com.dalvitro.evomonitor.updates/updates/evo-monitor-$next.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Without the read grant, the installer could not open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * An UpdateFeature whose check always reports NEWER_AVAILABLE with run code 360 and whose
     * prefetch reports the version ready at once. Its install records the version and reports
     * Launched; notifications are denied and the other calls do nothing.
     */
    private class ReadyFeature(private val version: String) : UpdateFeature {
        val installs = ArrayList<String>()
        override val baseUrl = "https://repo.example/latest"
        override fun check(onResult: (UpdateCheck) -> Unit) =
            onResult(UpdateCheck(UpdateState.NEWER_AVAILABLE, LatestVersion(version, 360)))
        override fun prefetch(onReady: (String) -> Unit) = onReady(version)
        override fun install(version: String, onState: (InstallState) -> Unit) {
            installs += version
            onState(InstallState.Launched)
        }
        override fun notificationsGranted() = false
        override fun notifyNewVersion(version: String) = Unit
        override fun requestNotificationPermission(onResult: (Boolean) -> Unit) = Unit
        override fun close() = Unit
    }
}

/**
 * Plain JUnit tests, with no Robolectric app, for the pure update logic.
 */
class UpdateRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private val base = "https://repo.example/latest"
    private val next = "0.9.2-dev.360"
    private val apk = "apk bytes".toByteArray()
    /**
     * A new P-256 key pair per test instance; publicKey is its X.509 encoding in base64, the form
     * UpdateClient takes in publicKeys.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)

    /** Files by name; a missing one throws as a 404 would, [tooLarge] stands for the download cap. */
    private inner class FakeHttp(val files: Map<String, ByteArray>, val tooLarge: Boolean = false) : UpdateHttp {
        // Counts each call, including the ones that then throw TooLargeException.
        var downloads = 0
        override fun getText(url: String, maxBytes: Int) = String(file(url), Charsets.UTF_8)
        override fun download(url: String, dest: File, maxBytes: Long) {
            downloads++
            if (tooLarge) throw TooLargeException()
            dest.writeBytes(file(url))
        }
        private fun file(url: String) = files[url.removePrefix("$base/")] ?: throw IOException("http status")
    }

    /**
     * Gives the base64 DER ECDSA signature over the UTF-8 bytes of text, made with the test's
     * private key.
     */
    private fun sign(text: String) = Signature.getInstance("SHA256withECDSA").run {
        initSign(keys.private)
        update(text.toByteArray())
        Base64.getEncoder().encodeToString(sign())
    }

    /**
     * The release as served: the sums text, its base64 signature and the APK bytes.
     */
    private fun signed(sums: String) = mapOf(
        "sha256sums.txt" to sums.toByteArray(),
        "sha256sums.txt.sig" to sign(sums).toByteArray(),
        "evo-monitor.apk" to apk,
    )

    /** UpdateClient's download: verified success and reuse, a wipe on a bad signature, hash mismatch, too large, no hash. */
    @Test
    fun downloadVerifiesWithTheTrustedKeys() {
        val dir = tmp.newFolder()
        // Each call builds a fresh client on the same dir, so reuse and wiping are seen across
        // calls; trusted defaults to the test key.
        fun get(http: UpdateHttp, trusted: List<String> = listOf(publicKey)) = UpdateClient(base, http, publicKeys = trusted).download(next, dir)
        fun failure(reason: UpdateFailure) = Result.Failure(reason)
        // The hash comes from the client's own sha256Of, so its format matches what download
        // compares.
        val hash = UpdateClient.sha256Of(tmp.newFile().apply { writeBytes(apk) })
        // The entry is written as "./evo-monitor.apk"; the later sums use the bare name, and the
        // HASH_MISMATCH case shows that the bare form is matched too.
        val http = FakeHttp(signed("$hash  ./evo-monitor.apk\n"))
        val ok = get(http) as Result.Success
        assertTrue(apk.contentEquals(ok.file.readBytes()) && UpdateClient.isDownloaded(dir, next))
        assertEquals(ok, get(http))
        // The second call returned an equal Success from the cached file without downloading
        // again.
        assertEquals(1, http.downloads)
        // The app's own keys do not trust the test key, and the verified file is wiped.
        assertEquals(failure(UpdateFailure.BAD_SIGNATURE), get(http, ReleaseSignature.PUBLIC_KEYS))
        assertEquals(emptyList<String>(), dir.list()!!.toList())
        // Sixty-four zeros form a well-formed hash that cannot match the APK bytes.
        assertEquals(failure(UpdateFailure.HASH_MISMATCH), get(FakeHttp(signed("${"0".repeat(64)}  evo-monitor.apk\n"))))
        assertEquals(failure(UpdateFailure.TOO_LARGE), get(FakeHttp(signed("$hash  evo-monitor.apk\n"), tooLarge = true)))
        // A refused download leaves no partial file behind.
        assertEquals(emptyList<String>(), dir.list()!!.toList())
        val noHash = FakeHttp(signed("$hash  other.apk\n"))
        assertEquals(failure(UpdateFailure.NO_HASH), get(noHash))
        // With no entry for evo-monitor.apk, the client fails before downloading anything.
        assertEquals(0, noHash.downloads)
    }

    /** VERSION is compared by dev run code, else as a release version; anything unreadable is UNKNOWN. */
    @Test
    fun versionComparisons() {
        // With a null body the map is empty, so the VERSION fetch throws and the check is expected
        // to give UNKNOWN; the current run code defaults to 350.
        fun check(body: String?, code: Int = 350) =
            UpdateClient(base, FakeHttp(body?.let { mapOf("VERSION" to it.toByteArray()) }.orEmpty()))
                .check(code, "0.9.1-dev.350").state
        // Whitespace around the line is ignored, and run 360 is above 350.
        assertEquals(UpdateState.NEWER_AVAILABLE, check("\n 0.9.2-dev.360 \n"))
        assertEquals(UpdateState.UP_TO_DATE, check("0.9.1-dev.350"))
        // Only the run code counts between dev builds: 349 is below 350, even though 1.0.0 is
        // above 0.9.1.
        assertEquals(UpdateState.UP_TO_DATE, check("1.0.0-dev.349"))
        // A current run code of 0 makes the comparison UNKNOWN.
        assertEquals(UpdateState.UNKNOWN, check("0.9.2-dev.360", code = 0))
        assertEquals(UpdateState.NEWER_AVAILABLE, check("1.0.0"))
        assertEquals(UpdateState.UP_TO_DATE, check("0.9.1"))
        // A two-part version is not readable as a release version.
        assertEquals(UpdateState.UNKNOWN, check("1.0"))
        assertEquals(UpdateState.UNKNOWN, check(null))
        // The leading blank line is skipped, the trailing line is ignored, and the run code 57 is
        // taken from the dev suffix.
        assertEquals(LatestVersion("1.4.2-dev.57", 57), parseLatestVersion("\n1.4.2-dev.57\nx"))
        assertEquals(null, parseLatestVersion("1.4.2-rc.57"))
        // Parts compare as numbers, so 10 is above 9.
        assertTrue(ReleaseCheck.isNewer("1.9.9", "1.10.0"))
        assertFalse(ReleaseCheck.isNewer("1.2.3-debug", "1.2.3"))
        assertFalse(ReleaseCheck.isNewer("1.2.3", "1.3.0-rc"))
        // A two-part current version never counts as older.
        assertFalse(ReleaseCheck.isNewer("1.2", "2.0.0"))
    }

    /** Update redirects stay on the same https host and port, without user info. */
    @Test
    fun redirectsStaySameHostHttps() {
        val from = "https://repo.example/latest/VERSION"
        // A relative Location resolves against the original URL.
        assertEquals("https://repo.example/a.apk", HttpsUpdateHttp.sameHostHttps(from, "/a.apk"))
        // The host matches without regard to case, and the returned URL keeps the redirect's own
        // casing.
        assertEquals("https://REPO.example/b", HttpsUpdateHttp.sameHostHttps(from, "https://REPO.example/b"))
        for (bad in listOf(null, " ", "http://repo.example/a", "https://other.example/a", "https://u@repo.example/a", "https://repo.example:8443/a", "https://[bad"))
            // The bad value is passed as the message, so a failure names the input that got
            // through.
            assertEquals(bad, null, HttpsUpdateHttp.sameHostHttps(from, bad))
    }

    /** The background-check interval, auto-install, install-prompt and notification decisions. */
    @Test
    fun policies() {
        val h = AutoCheckPolicy.INTERVAL_MILLIS
        // No previous check is due at once; exactly one interval elapsed is due; a last check
        // later than now is due too.
        assertTrue(AutoCheckPolicy.due(null, 0) && AutoCheckPolicy.due(0, h) && AutoCheckPolicy.due(h, h - 1))
        // One millisecond short of the interval is not due.
        assertFalse(AutoCheckPolicy.due(0, h - 1))
        assertTrue(AutoInstallPolicy.shouldInstall(true, true, "2", "1"))
        assertFalse(AutoInstallPolicy.shouldInstall(false, true, "2", null) || AutoInstallPolicy.shouldInstall(true, false, "2", null))
        // Nothing ready, or a ready value equal to the last argument, means no install.
        assertFalse(AutoInstallPolicy.shouldInstall(true, true, null, null) || AutoInstallPolicy.shouldInstall(true, true, "2", "2"))
        assertTrue(InstallPromptPolicy.shouldPrompt(true, "2", null))
        assertFalse(InstallPromptPolicy.shouldPrompt(false, "2", null) || InstallPromptPolicy.shouldPrompt(true, null, null) || InstallPromptPolicy.shouldPrompt(true, "2", "2"))
        assertTrue(UpdateNotificationPolicy.shouldNotify(true, true, "2", "1"))
        // Notifying needs both flags true and a version different from the last argument.
        assertFalse(UpdateNotificationPolicy.shouldNotify(false, true, "2", null) || UpdateNotificationPolicy.shouldNotify(true, false, "2", null) || UpdateNotificationPolicy.shouldNotify(true, true, "2", "2"))
    }
}
