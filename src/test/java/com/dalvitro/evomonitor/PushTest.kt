/*
 * Checks push notifications at two levels. PushTest drives the whole app under Robolectric: the
 * messaging service receives FCM tokens and messages, and the registered devices are read back
 * from StandIns.api. PushRulesTest builds PushText, PushClient and PushRegistrar by hand around
 * fake HTTP and FCM objects. The fake HTTP records each request as a "method bearer body" string,
 * so tests assert the exact calls sent and which access token each carried. A token refresh is a
 * lambda that writes a new access token into a TokenStore, which the client reads when it retries.
 */
package com.dalvitro.evomonitor

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.dalvitro.evomonitor.auth.AuthProfile
import com.dalvitro.evomonitor.auth.AuthState
import com.dalvitro.evomonitor.auth.HttpResponse
import com.dalvitro.evomonitor.auth.OidcTokens
import com.dalvitro.evomonitor.auth.TokenStore
import com.dalvitro.evomonitor.push.FcmTokens
import com.dalvitro.evomonitor.push.MonitorMessagingService
import com.dalvitro.evomonitor.push.PushClient
import com.dalvitro.evomonitor.push.PushHttp
import com.dalvitro.evomonitor.push.PushRegistrar
import com.dalvitro.evomonitor.push.PushText
import com.dalvitro.evomonitor.stubs.StandIns
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * Each call builds and creates a new service instance, so the pushes in a test share no
     * service state.
     */
    private fun service() = Robolectric.buildService(MonitorMessagingService::class.java).create().get()

    private fun signedIn() {
        launch()
        // Sign-in completes asynchronously, so this waits for SIGNED_IN before any step that needs
        // a session.
        signIn()
        waitFor("sign-in") { app.graph.auth.state.value == AuthState.SIGNED_IN }
    }

    /** A token FCM hands over while signed in is registered on the server; sign-out removes it. */
    @Test
    fun newTokenIsRegisteredAndSignOutRemovesIt() {
        signedIn()
        // Registration runs in the background after the token arrives, so the test polls the
        // devices map instead of asserting at once.
        service().onNewToken("tok")
        waitFor("tok registered") { StandIns.api.devices == mapOf("tok" to "android") }
        app.graph.auth.signOut()
        waitFor("tok removed") { StandIns.api.devices.isEmpty() }
    }

    /** A push of a known type posts a notification naming the service; an unknown type posts none. */
    @Test
    fun knownPushPostsNotificationUnknownNone() {
        // Without this grant the app could not post, so an empty notification list would prove
        // nothing about the message types.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun push(type: String) = service().onMessageReceived(
            RemoteMessage(Bundle().apply { putString("type", type); putString("service", "nginx") }),
        )
        push("push_serviceDown")
        // One posted text with "nginx" substituted shows that the known type was mapped and the
        // service name was filled in.
        val posted = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(listOf("nginx 서비스가 중단되었습니다"), posted)
        push("push_other")
        // The count stays at 1, so the unknown type posted nothing.
        assertEquals(1, notifications.size())
    }

    /** The notification permission is asked once after sign-in, not before and not on a later launch. */
    @Test
    fun permissionIsAskedOnceAfterSignIn() {
        launch()
        assertNull(shadowOf(activity).lastRequestedPermission)
        signIn()
        waitFor("the permission ask") { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        // Destroying the activity and launching again is a later app start; waiting for the
        // signed-in home screen ensures the new activity had its chance to ask.
        controller.pause().stop().destroy()
        launch()
        waitText("seoul-hq")
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}

class PushRulesTest {
    /** Answers [statuses] in turn (the last repeats); -1 throws IOException, -2 IllegalStateException. */
    private class FakeHttp(vararg val statuses: Int) : PushHttp {
        val sent = ArrayList<String>()
        override fun send(method: String, url: String, bearer: String, body: String): HttpResponse {
            sent += "$method $bearer $body"
            // After the first call sent.size is 1, giving index 0. With (401, 204) the second call
            // reads index 1. With (401) alone, minOf clamps every call to index 0.
            when (val status = statuses[minOf(sent.size, statuses.size) - 1]) {
                -1 -> throw IOException("down")
                -2 -> throw IllegalStateException("boom")
                else -> return HttpResponse(status, "")
            }
        }
    }

    private class FakeFcm(val token: String?) : FcmTokens {
        var asked = 0
        var deleted = 0
        /**
         * Counting every query lets a test prove that FCM was asked only once.
         */
        override fun current() = token.also { asked++ }
        override fun delete() { deleted++ }
    }

    /**
     * A null access value leaves the store empty, which is how the tests model a missing session.
     */
    private fun tokens(access: String?) = TokenStore(MapStore()).apply {
        if (access != null) save(OidcTokens(access, "r", null, null), AuthProfile.PERSONAL)
    }

    private fun put(bearer: String, token: String) = "PUT $bearer {\"token\":\"$token\",\"platform\":\"android\"}"

    /** A service name shows only when it is 1-64 safe characters after trimming; an unknown type yields no text. */
    @Test
    fun pushTextSafeNameRule() {
        // The lambda is the template with its "{서비스}" placeholder, and "?" is the text used when
        // the name is refused.
        fun text(type: String?, service: String?) = PushText.compose(type, service, { "{서비스} down" }, "?")
        assertEquals("web_01-a down", text("push_diskLow", " web_01-a "))
        assertEquals("${"a".repeat(64)} down", text("push_restartLoop", "a".repeat(64)))
        // These are, in order: null, empty, 65 characters (one over the limit), an inner space,
        // markup and non-ASCII letters.
        for (bad in listOf(null, "", "a".repeat(65), "ngi nx", "<b>x</b>", "서비스")) {
            assertEquals(bad, "? down", text("push_serviceDown", bad))
        }
        assertNull(text("push_other", "nginx"))
        assertNull(text(null, "nginx"))
    }

    /** A 401 refreshes once and retries with the new token; a second 401 gives up. */
    @Test(timeout = 10_000)
    fun clientRefreshesOnceOn401() {
        val store = tokens("a1")
        var refreshes = 0
        // The nth refresh saves "a" plus (n+1), so the first refresh gives a2 and the second gives
        // a3.
        val refresh = { refreshes++; store.save(OidcTokens("a${refreshes + 1}", "r", null, null), AuthProfile.PERSONAL); true }
        val twice = FakeHttp(401)
        assertFalse(PushClient("https://api.example/", twice, store, refresh).register("tok"))
        assertEquals(listOf(put("a1", "tok"), put("a2", "tok")), twice.sent)
        val then = FakeHttp(401, 204)
        // The store still holds a2. DELETE a2 gets 401, which refreshes to a3, and DELETE a3 gets
        // 204, so the result is true.
        assertTrue(PushClient("https://api.example", then, store, refresh).unregister("tok"))
        assertEquals(listOf("DELETE a2 {\"token\":\"tok\"}", "DELETE a3 {\"token\":\"tok\"}"), then.sent)
        assertEquals(2, refreshes)
    }

    /** Network errors, refusals, failed refreshes, server errors and missing tokens all end in a quiet false. */
    @Test
    fun clientFailsSilently() {
        var refreshes = 0
        fun attempt(http: FakeHttp, access: String? = "a1", base: String = "https://api.example"): List<String> {
            assertFalse(PushClient(base, http, tokens(access), { refreshes++; false }).register("tok"))
            return http.sent
        }
        // Every case sends exactly one PUT. On 401 the refresh returns false, so nothing is
        // resent, which is why refreshes ends at 1.
        for (status in listOf(-1, 403, 401, 500)) assertEquals("$status", listOf(put("a1", "tok")), attempt(FakeHttp(status)))
        assertEquals(1, refreshes)
        // A missing access token or a blank base URL stops the request before anything is sent.
        assertEquals(emptyList<String>(), attempt(FakeHttp(204), access = null))
        assertEquals(emptyList<String>(), attempt(FakeHttp(204), base = " "))
    }

    /** Sync needs sign-in and prefers the stored token, fetching (and keeping) one from FCM only when none is stored. */
    @Test
    fun registrarUsesStoredTokenFirst() {
        val store = MapStore()
        val http = FakeHttp(204)
        val fcm = FakeFcm("fresh")
        var signedIn = false
        val registrar = PushRegistrar(true, PushClient("https://api.example", http, tokens("a1"), { false }), store, fcm) { signedIn }
        // Before sign-in nothing goes out, but the first sync still sends "stored", so the token
        // was kept.
        registrar.onNewToken("stored")
        assertEquals(emptyList<String>(), http.sent)
        signedIn = true
        assertTrue(registrar.sync())
        // With the map cleared, sync asks FCM for "fresh". The third sync reuses it without asking
        // again.
        store.map.clear()
        assertTrue(registrar.sync())
        assertTrue(registrar.sync())
        assertEquals(listOf("stored", "fresh", "fresh").map { put("a1", it) }, http.sent)
        assertEquals(1, fcm.asked)
    }

    /** finishSignOut drops the stored token and revokes the FCM one even when unregistering throws or cannot be sent. */
    @Test
    fun finishSignOutAlwaysClears() {
        for (sessionLeft in listOf(true, false)) {
            val store = MapStore()
            // The first call is the registration in onNewToken and gets 204. Every later call
            // throws IllegalStateException.
            val http = FakeHttp(204, -2)
            val fcm = FakeFcm(null)
            val tokens = tokens("a1")
            val registrar = PushRegistrar(true, PushClient("https://api.example", http, tokens, { false }), store, fcm) { true }
            registrar.onNewToken("tok")
            if (!sessionLeft) tokens.clear()
            val ticket = registrar.prepareSignOut()
            if (sessionLeft) assertThrows(IllegalStateException::class.java) { registrar.finishSignOut(ticket) }
            else registrar.finishSignOut(ticket)
            // With a session, the DELETE is tried and throws, giving two calls. Without one, the
            // client sends nothing, giving one call. Either way the stored token is gone and FCM's
            // token is deleted once.
            assertEquals(if (sessionLeft) 2 else 1, http.sent.size)
            assertEquals(emptyMap<String, String>(), store.map)
            assertEquals(1, fcm.deleted)
        }
    }
}
