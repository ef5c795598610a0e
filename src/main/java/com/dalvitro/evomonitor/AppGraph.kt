/*
 * Assembles the app's concrete objects: encrypted token storage, login, a reconnect loop driven by
 * network changes, push registration, and the monitor, report and update models. Callbacks such as
 * token refresh, approval checks and session hooks are passed in as function references, so each
 * component calls back into this graph instead of holding the others directly. A successful
 * refresh wakes the reconnect loop, and sign-in and sign-out hooks are routed to push
 * registration. Every presentation model shares one main-thread scope and is given the IO
 * dispatcher for off-main work.
 */
package com.dalvitro.evomonitor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.dalvitro.evomonitor.api.HttpsApiHttp
import com.dalvitro.evomonitor.api.MonitorClient
import com.dalvitro.evomonitor.auth.ApprovalCheck
import com.dalvitro.evomonitor.auth.AuthModel
import com.dalvitro.evomonitor.auth.AuthProfile
import com.dalvitro.evomonitor.auth.BuildAuthSource
import com.dalvitro.evomonitor.auth.EncryptedKeyValueStore
import com.dalvitro.evomonitor.auth.HttpsUrlConnectionTransport
import com.dalvitro.evomonitor.auth.LoginController
import com.dalvitro.evomonitor.auth.OidcClient
import com.dalvitro.evomonitor.auth.SessionHooks
import com.dalvitro.evomonitor.auth.SharedPreferencesStore
import com.dalvitro.evomonitor.auth.TokenStore
import com.dalvitro.evomonitor.connection.NetworkWatch
import com.dalvitro.evomonitor.connection.ReconnectLoop
import com.dalvitro.evomonitor.push.FirebaseTokens
import com.dalvitro.evomonitor.push.HttpsPushHttp
import com.dalvitro.evomonitor.push.PushClient
import com.dalvitro.evomonitor.push.PushRegistrar
import com.dalvitro.evomonitor.push.SignOutTicket
import com.dalvitro.evomonitor.report.HttpsReportHttp
import com.dalvitro.evomonitor.report.ReportClient
import com.dalvitro.evomonitor.report.ReportModel
import com.dalvitro.evomonitor.store.AndroidKeystoreBackend
import com.dalvitro.evomonitor.store.KeystoreSecretCipher
import com.dalvitro.evomonitor.ui.MonitorModel
import com.dalvitro.evomonitor.ui.PrivacyLink
import com.dalvitro.evomonitor.update.AutoUpdatePrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 의존 그래프. composition root 다 — 여기서 조립하는 것이지 로직을 갖는 곳이 아니다.
 * 이 한 곳에서만 구체 구현을 건드린다.
 */
class AppGraph(private val context: Context) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this shared
     * scope. Main.immediate runs launched work straight away when the caller is already on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ---- Identity ----
    val tokens = TokenStore(
        EncryptedKeyValueStore(SharedPreferencesStore(context), KeystoreSecretCipher(AndroidKeystoreBackend))
            // One-shot move of a session that earlier builds kept in plaintext.
            .also { TokenStore.migrateFromPlaintext(SharedPreferencesStore(context, "evo_monitor_tokens"), it) },
    )
    /**
     * Each time the controller invokes this factory with a config, it gets a new OidcClient with
     * its own transport.
     */
    val login = LoginController(BuildAuthSource, tokens, { config ->
        OidcClient(config, HttpsUrlConnectionTransport())
    })

    // ---- Connection ----
    // NetworkWatch가 망 복귀를 kick()으로 재연결 루프에 알린다.
    private val network: NetworkWatch = NetworkWatch(context) { connection.kick() }
    /**
     * Random jitter and the clock are injected here. The availability check reads `network`, which
     * is assigned before this line, while network's kick callback reads `connection`, which is
     * resolved only when that callback fires.
     */
    val connection = ReconnectLoop({ Math.random() }, { System.currentTimeMillis() }) {
        network.isAvailable()
    }

    /**
     * This block must stay below both `network` and `connection`. If it ran earlier, a callback
     * fired by start() could call kick() on a `connection` that is not yet assigned.
     */
    init {
        network.start()
    }

    // ---- Push ----
    val push = PushRegistrar(
        enabled = BuildConfig.PUSH_ENABLED,
        client = PushClient(
            "https://api.example",
            HttpsPushHttp(),
            tokens,
            ::refreshToken,
        ),
        store = EncryptedKeyValueStore(
            SharedPreferencesStore(context, "evo_monitor_push"),
            KeystoreSecretCipher(AndroidKeystoreBackend),
        ),
        fcm = FirebaseTokens(),
        signedIn = ::isApproved,
    )
    /**
     * Adapts the session lifecycle onto push registration. Whatever beforeSignOut returns is
     * handed back unchanged to afterSignOut.
     */
    private val pushHooks = object : SessionHooks {
        override fun onSignedIn() = push.sync()
        override fun beforeSignOut(): Any? = push.prepareSignOut()
        // The safe cast turns null, or any object that is not a SignOutTicket, into null.
        override fun afterSignOut(ticket: Any?) = push.finishSignOut(ticket as? SignOutTicket)
    }

    // ---- Presentation models ----
    val auth = AuthModel(
        login = login,
        scope = scope,
        io = Dispatchers.IO,
        openBrowser = ::openBrowser,
        initiallySignedIn = tokens.hasToken(),
        hooks = pushHooks,
        approved = ::isApproved,
    )
    /**
     * This client shares the token store and `refreshToken` with the push and report clients. A
     * refresh triggered by any of them replaces the shared tokens and kicks the reconnect loop.
     */
    private val client = MonitorClient(
        "https://api.example",
        HttpsApiHttp(),
        tokens,
        ::refreshToken,
    )
    val monitor = MonitorModel(client, scope, Dispatchers.IO)
    /**
     * The OS string is built from the release name, for example "Android 14" on a device reporting
     * release "14".
     */
    val report = ReportModel(
        client = ReportClient(
            url = "https://dispatch.example/mcp/bugs",
            http = HttpsReportHttp(),
            tokens = tokens,
            refresh = ::refreshToken,
            appVersion = BuildConfig.VERSION_NAME,
            osName = "Android ${Build.VERSION.RELEASE}",
        ),
        scope = scope,
        io = Dispatchers.IO,
    )
    /**
     * Update settings live in their own preferences file and, unlike the token and push stores,
     * are not wrapped in EncryptedKeyValueStore.
     */
    val updatePrefs = AutoUpdatePrefs(SharedPreferencesStore(context, "evo_monitor_update"))

    /**
     * 토큰 갱신을 한 번 시도하고, 성공하면 true.
     */
    private fun refreshToken(): Boolean = login.refresh().also { ok ->
        if (ok) {
            // 토큰이 교체된 직후 죽은 소켓을 기다리지 않고 즉시 재연결 루프를 깨운다.
            connection.kick()
        }
    }

    /**
     * 저장된 토큰이 있고 그 access token이 ApprovalCheck를 통과하면 true.
     */
    private fun isApproved(): Boolean =
        tokens.hasToken()
            && ApprovalCheck.isApproved(tokens.load()?.accessToken)

    /** 푸시가 켜져 있으면 토큰 동기화를 백그라운드에서 시작한다. */
    fun syncPush() {
        // When push is disabled in the build, no coroutine is launched at all.
        if (!push.enabled) return
        // The scope defaults to the main thread, so the sync is moved onto the IO dispatcher.
        scope.launch { withContext(Dispatchers.IO) { push.sync() } }
    }

    /** 저장된 프로필에 따라 개인정보처리방침 URL을 고른다. */
    fun privacyUrl(): String? = PrivacyLink.select(
        profile = tokens.profile(),
        personal = "https://docs.example/privacy",
        org = "https://org-docs.example/privacy",
    )

    /** 저장된 프로필 대신 주어진 프로필로 개인정보처리방침 URL을 고른다. */
    fun privacyUrlFor(profile: AuthProfile): String? = PrivacyLink.select(
        profile = profile,
        personal = "https://docs.example/privacy",
        org = "https://org-docs.example/privacy",
    )

    /**
     * runCatching turns any exception from startActivity, such as no app to handle the URL, into
     * false. FLAG_ACTIVITY_NEW_TASK is required because this context need not be an Activity.
     */
    private fun openBrowser(url: String): Boolean = runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.isSuccess
}
