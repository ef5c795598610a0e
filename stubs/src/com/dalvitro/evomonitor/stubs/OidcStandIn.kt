package com.dalvitro.evomonitor.stubs

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Stand-in for the OIDC sign-in service, a plain one serving both issuers
 * (`https://{auth-dev,org-auth-dev}.company.example/realms/evo`): discovery, an authorize endpoint where
 * [signInAs] signs in at once and the browser is sent back to the app with a code, the token endpoint
 * (authorization_code with PKCE S256, rotating refresh_token) and end-session (logout page, revocation).
 *
 * Tokens are unsigned JWT-shaped strings; their claims come from the live user list (users.json) at
 * minting time, the roles under `resource_access[""]`.
 */
class OidcStandIn(private val dataDir: File) {
    /** One account of users.json; [roles] are its roles for the API client. */
    data class User(
        val username: String,
        val sub: String,
        val familyName: String,
        val givenName: String,
        val email: String,
        val groups: List<String>,
        val roles: List<String>,
    ) {
        /** Whether the API lets this user in ("user" or "admin"). */
        val approved: Boolean get() = roles.any { it == "user" || it == "admin" }
    }

    private class Code(val issuer: String, val username: String, val challenge: String, val redirectUri: String)

    private class Session(val issuer: String, val username: String, val id: String) {
        var ended = false
    }

    private class Access(val session: Session, val expiresAt: Long)

    private val users = LinkedHashMap<String, User>()
    private val codes = HashMap<String, Code>()
    private val refreshTokens = HashMap<String, Session>()
    private val accessTokens = HashMap<String, Access>()
    private val random = SecureRandom()

    /** The user who signs in at the browser on the next authorize request. */
    @Volatile var signInAs = ""

    /** Lifetime of the access tokens minted from now on. */
    @Volatile var accessTtlSeconds = 0L

    /** The stand-in's time, epoch seconds. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() / 1000 }

    /** How many refresh_token grants succeeded. */
    @Volatile var refreshGrants = 0
        private set

    init {
        reset()
    }

    /** Back to users.json: its users and settings, no codes, sessions or tokens. */
    @Synchronized
    fun reset() {
        val root = Json.parseToJsonElement(File(dataDir, "users.json").readText()).jsonObject
        users.clear()
        for (u in root.getValue("users").jsonArray.map { it.jsonObject }) {
            fun text(key: String) = u.getValue(key).jsonPrimitive.content
            fun list(key: String) = u.getValue(key).jsonArray.map { it.jsonPrimitive.content }
            users[text("username")] = User(
                text("username"), text("sub"), text("familyName"), text("givenName"), text("email"),
                list("groups"), list("roles"),
            )
        }
        codes.clear()
        refreshTokens.clear()
        accessTokens.clear()
        signInAs = users.keys.first()
        accessTtlSeconds = root.getValue("accessTtlSeconds").jsonPrimitive.long
        clock = { System.currentTimeMillis() / 1000 }
        refreshGrants = 0
    }

    /** Gives [username] the API role [role]; tokens minted from now on carry it. */
    fun grant(username: String, role: String) = changeRoles(username) { it + role }

    /** Takes the API role [role] from [username]. */
    fun revoke(username: String, role: String) = changeRoles(username) { it - role }

    @Synchronized
    private fun changeRoles(username: String, change: (List<String>) -> List<String>) {
        val user = users.getValue(username)
        users[username] = user.copy(roles = change(user.roles).distinct())
    }

    /** Ends every session of [username] at the IdP: its refresh and access tokens die. */
    @Synchronized
    fun endSession(username: String) {
        (refreshTokens.values + accessTokens.values.map { it.session })
            .filter { it.username == username }.forEach { it.ended = true }
        refreshTokens.values.removeAll { it.ended }
    }

    /** The current user behind a live (known, unexpired, not revoked) access token, or null. */
    @Synchronized
    fun liveUser(bearer: String?): User? {
        val access = accessTokens[bearer ?: return null] ?: return null
        if (access.session.ended || access.expiresAt <= clock()) return null
        return users[access.session.username]
    }

    @Synchronized
    internal fun handle(call: StandInCall) {
        val issuer = "https://${call.host}$REALM"
        val route = call.path.takeIf { it.startsWith("$REALM/") }?.removePrefix(REALM)
        when ("${call.method} $route") {
            "GET /.well-known/openid-configuration" -> call.json(200, buildJsonObject {
                put("issuer", issuer)
                put("authorization_endpoint", "$issuer$PROTOCOL/auth")
                put("token_endpoint", "$issuer$PROTOCOL/token")
                put("end_session_endpoint", "$issuer$PROTOCOL/logout")
                putJsonArray("code_challenge_methods_supported") { add("S256") }
            })
            "GET $PROTOCOL/auth" -> authorize(call, issuer)
            "POST $PROTOCOL/token" -> token(call, issuer)
            "GET $PROTOCOL/logout" -> logoutPage(call)
            "POST $PROTOCOL/logout" -> revokeSession(call)
            else -> call.text(404, "not found")
        }
    }

    /** The browser's sign-in: [signInAs] signs in and is sent back to the app with a code and the state. */
    private fun authorize(call: StandInCall, issuer: String) {
        val q = call.query
        val redirectUri = q["redirect_uri"]
        if (q["client_id"] != CLIENT_ID || redirectUri != REDIRECT_URI) return call.text(400, "unknown client or redirect_uri")
        val back = "$redirectUri?" + (q["state"]?.let { "state=${encode(it)}&" } ?: "")
        val challenge = q["code_challenge"].orEmpty()
        if (q["response_type"] != "code" || q["code_challenge_method"] != "S256" || challenge.isEmpty()) {
            return call.redirect(back + "error=invalid_request")
        }
        if (signInAs !in users) return call.text(400, "unknown user")
        val code = newToken()
        codes[code] = Code(issuer, signInAs, challenge, redirectUri)
        call.redirect(back + "code=${encode(code)}")
    }

    private fun token(call: StandInCall, issuer: String) {
        val form = call.form()
        if (form["client_id"] != CLIENT_ID) return call.error(400, "invalid_client")
        val session = when (form["grant_type"]) {
            "authorization_code" -> {
                // A code is good for one try only.
                val code = codes.remove(form["code"].orEmpty())
                val verifier = form["code_verifier"].orEmpty()
                if (code == null || code.issuer != issuer || code.redirectUri != form["redirect_uri"] ||
                    challengeOf(verifier) != code.challenge
                ) return call.error(400, "invalid_grant")
                Session(issuer, code.username, newToken())
            }
            "refresh_token" -> {
                val session = refreshTokens[form["refresh_token"].orEmpty()]
                if (session == null || session.ended || session.issuer != issuer) return call.error(400, "invalid_grant")
                // Rotation: the presented refresh token dies with this grant.
                refreshTokens.remove(form["refresh_token"])
                refreshGrants++
                session
            }
            else -> return call.error(400, "unsupported_grant_type")
        }
        val user = users[session.username] ?: return call.error(400, "invalid_grant")
        val now = clock()
        val access = mint(session, user, "Bearer", now) {
            put("exp", now + accessTtlSeconds)
            putJsonObject("resource_access") {
                putJsonObject("") { putJsonArray("roles") { user.roles.forEach { add(it) } } }
            }
        }
        val refresh = mint(session, user, "Refresh", now) {}
        accessTokens[access] = Access(session, now + accessTtlSeconds)
        refreshTokens[refresh] = session
        call.json(200, buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("id_token", mint(session, user, "ID", now) { put("aud", CLIENT_ID); put("exp", now + accessTtlSeconds) })
            put("expires_in", accessTtlSeconds)
            put("token_type", "Bearer")
        })
    }

    /** The browser's logout page; the app probes it first, and only a registered redirect is accepted. */
    private fun logoutPage(call: StandInCall) {
        val redirect = call.query["post_logout_redirect_uri"] ?: return call.text(200, "You are signed out.")
        if (call.query["client_id"] != CLIENT_ID || redirect != POST_LOGOUT_URI) return call.text(400, "invalid redirect")
        call.redirect(redirect)
    }

    /**
     * The back-channel revocation: the refresh token dies, so the session cannot be renewed; access
     * tokens already handed out stay good until they expire, as self-contained JWTs do.
     */
    private fun revokeSession(call: StandInCall) {
        val form = call.form()
        if (form["client_id"] != CLIENT_ID) return call.error(400, "invalid_client")
        refreshTokens.remove(form["refresh_token"].orEmpty()) ?: return call.error(400, "invalid_grant")
        call.send(204, "text/plain", ByteArray(0))
    }

    /** An unsigned JWT-shaped token for [user] in [session]. */
    private fun mint(session: Session, user: User, type: String, now: Long, extra: JsonObjectBuilder.() -> Unit): String {
        val claims: JsonObject = buildJsonObject {
            put("iss", session.issuer)
            put("sub", user.sub)
            put("typ", type)
            put("azp", CLIENT_ID)
            put("sid", session.id)
            put("jti", newToken())
            put("iat", now)
            put("preferred_username", user.username)
            put("given_name", user.givenName)
            put("family_name", user.familyName)
            put("email", user.email)
            putJsonArray("groups") { user.groups.forEach { add(it) } }
            extra()
        }
        return "${base64Url(HEADER.toByteArray())}.${base64Url(claims.toString().toByteArray())}.unsigned"
    }

    private fun newToken(): String = base64Url(ByteArray(24).also { random.nextBytes(it) })

    private companion object {
        const val REALM = "/realms/evo"
        const val PROTOCOL = "/protocol/openid-connect"
        const val CLIENT_ID = "evo-monitor-app"
        const val REDIRECT_URI = "kr.evo.monitor:/oauth2redirect"
        const val POST_LOGOUT_URI = "kr.evo.monitor:/oauth2logout"
        const val HEADER = """{"alg":"none","typ":"JWT"}"""

        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

        fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun challengeOf(verifier: String): String =
            base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    }
}
