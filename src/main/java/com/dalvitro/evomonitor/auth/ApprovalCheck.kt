/*
 * Decides whether an access token grants one of APPROVED_ROLES by reading the roles under
 * resource_access in its decoded payload. Any missing, malformed or wrongly typed part yields
 * false.
 */
package com.dalvitro.evomonitor.auth

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ApprovalCheck {
    const val API_CLIENT = ""
    val APPROVED_ROLES = setOf("user", "admin")
    private val json = Json { isLenient = false }

    fun isApproved(accessToken: String?): Boolean {
        if (accessToken.isNullOrBlank()) return false
        return try {
            val parts = accessToken.split('.')
            // Requires exactly three dot-separated segments; the middle one is the payload.
            if (parts.size != 3) return false
            // Decode errors are thrown and caught below, so a bad segment returns false.
            val payloadBytes = Base64.getUrlDecoder().decode(parts[1])
            val payload = String(payloadBytes, Charsets.UTF_8)
            val root = (json.parseToJsonElement(payload) as? JsonObject) ?: return false
            val ra = root["resource_access"] as? JsonObject ?: return false
            val client = ra[API_CLIENT] as? JsonObject ?: return false
            val roles = client["roles"] as? JsonArray ?: return false
            // Returns true if any string element matches; non-string entries such as numbers map
            // to null and never match.
            roles.any { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content in APPROVED_ROLES }
        } catch (e: Exception) {
            false
        }
    }
}
