package com.dalvitro.evomonitor

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import com.dalvitro.evomonitor.auth.KeyValueStore
import com.dalvitro.evomonitor.stubs.AndroidKeyStoreStandIn
import com.dalvitro.evomonitor.stubs.StandIns
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the app tests: the stand-ins of stubs/ run for each test, and MainActivity is driven
 * through its Compose semantics tree (nodes found by text or test tag, their actions invoked).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app: MonitorApp get() = RuntimeEnvironment.getApplication() as MonitorApp

    @Before
    fun standIns() {
        clearStaticState()
        AndroidKeyStoreStandIn.install()
        StandIns.start()
        StandIns.reset()
    }

    @After
    fun finish() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Each Robolectric sandbox has its own StandIns, so none may keep the port past its test.
        StandIns.stop()
    }

    /**
     * Library state that outlives a Robolectric test. Robolectric drops the main looper's messages
     * between tests: a Compose dispatch lost that way (a coroutine resumed late from another thread)
     * would leave AndroidUiDispatcher waiting for it for good, and no later test would redraw; so its
     * pending flags are cleared. FileProvider caches each authority's roots, which name the previous
     * test's data dir.
     */
    private fun clearStaticState() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /**
     * Runs the main looper a little, so posted work and Compose frames go through, then lays the
     * Compose roots out as Compose's own test rule does (no draw pass runs it here).
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits (running the looper) until [done] holds; the message tells what was awaited. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen: ${texts()}" }
            idle()
            Thread.sleep(20)
        }
    }

    fun waitText(text: String, timeoutMs: Long = 15_000) = waitFor("'$text'", timeoutMs) { text in texts() }

    private fun roots(): List<ViewRootForTest> {
        @Suppress("UNCHECKED_CAST")
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews")
            .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        return views.mapNotNull { composeRoot(it) }
    }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on screen, dialogs included. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun hasTag(tag: String) = nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** The node whose test tag or text is [key]. */
    fun node(key: String): SemanticsNode = nodes().firstOrNull {
        it.config.getOrNull(SemanticsProperties.TestTag) == key || key in it.texts()
    } ?: error("no node '$key' on screen: ${texts()}")

    /** Clicks the node (or its nearest clickable ancestor) whose test tag or text is [key]. */
    fun click(key: String) {
        var n: SemanticsNode? = node(key)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "'$key' is not clickable" }.invoke()
        idle()
    }

    fun type(key: String, text: String) {
        checkNotNull(node(key).config.getOrNull(SemanticsActions.SetText)?.action) { "'$key' takes no text" }
            .invoke(AnnotatedString(text))
        idle()
    }

    /** The last URL the app handed to the browser (an ACTION_VIEW intent), or null. */
    fun openedUrl(): String? {
        var last: String? = null
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return last
            if (intent.action == Intent.ACTION_VIEW) last = intent.dataString
        }
    }

    /** Acts as the browser: follows [url] and hands the app's redirect back to MainActivity. */
    fun browse(url: String) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val location = c.getHeaderField("Location")
        c.disconnect()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(checkNotNull(location) { "no redirect from $url" })))
        idle()
    }

    /** Signs in from the login screen as [user] of the sign-in stand-in. */
    fun signIn(user: String = "hong") {
        StandIns.oidc.signInAs = user
        click("login-signin")
        waitFor("the browser to open") { shadowOf(app).peekNextStartedActivity() != null }
        browse(checkNotNull(openedUrl()))
    }
}

/** An in-memory [KeyValueStore] for the rule tests. */
class MapStore(val map: MutableMap<String, String> = HashMap()) : KeyValueStore {
    override fun get(key: String) = map[key]
    override fun put(values: Map<String, String>) = map.putAll(values)
    override fun remove(keys: Set<String>) {
        map.keys.removeAll(keys)
    }
    override fun update(removeKeys: Set<String>, putValues: Map<String, String>) {
        remove(removeKeys)
        put(putValues)
    }
}
