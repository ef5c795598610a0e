package com.dalvitro.evomonitor.auth

import java.net.URI

/** The parts of a redirect the callback is judged by; [path] and [query] stay raw (undecoded). */
class ParsedCallback(val scheme: String, val path: String, val query: String?) {
    companion object {
        /** Null when [raw] is null or no URI with a scheme and a path. */
        fun parse(raw: String?): ParsedCallback? {
            val uri = try {
                URI(raw ?: return null)
            } catch (_: Exception) {
                return null
            }
            return ParsedCallback(uri.scheme ?: return null, uri.rawPath ?: return null, uri.rawQuery)
        }
    }
}
