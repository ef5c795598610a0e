package com.dalvitro.evomonitor.auth

import java.net.URI

/**
 * Konfigurirana (issuer, API base) meta. toString() ne otkriva raw URL-ove.
 */
class AuthTarget private constructor(
    val issuer: String,
    val apiBaseUrl: String,
) {
    companion object {
        /** Vraća null ako BILO koji dio nije ispravan apsolutni HTTPS URL. */
        fun create(issuer: String?, apiBaseUrl: String?): AuthTarget? {
            val issuerUrl = issuer?.trim()?.trimEnd('/')?.takeIf { isHttps(it) } ?: return null
            val api = apiBaseUrl?.trim()?.trimEnd('/')?.takeIf { isHttps(it) } ?: return null
            return AuthTarget(issuerUrl, api)
        }

        fun isHttps(value: String): Boolean = try {
            val u = URI(value)
            u.scheme == "https" && !u.host.isNullOrBlank() &&
                u.userInfo == null && u.rawQuery == null && u.rawFragment == null
        } catch (e: Exception) {
            false
        }
    }

    override fun toString(): String = "AuthTarget(configured)"
}
