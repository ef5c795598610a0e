package com.dalvitro.evomonitor.ui

/**
 * Name composition for the identity line: fullName = "{family} {given}"
 * with space; a Korean family+given pair concatenates without space;
 * either blank → the non-blank one; both blank → the username.
 * The result is clamped to 80 chars.
 */
object DisplayName {
    // 한글: 완성형(가..힣) + 자모 + 호환 자모 → 성-이름 무공백 합본 규칙
    private fun hangul(c: Char) =
        c in '\uAC00'..'\uD7A3' || c in '\u1100'..'\u11FF' || c in '\u3130'..'\u318F'

    fun compose(family: String?, given: String?, username: String?): String? {
        val f = family?.trim()?.ifEmpty { null }
        val g = given?.trim()?.ifEmpty { null }
        val joined = when {
            f != null && g != null ->
                if ((f + g).all { hangul(it) }) f + g else "$f $g"
            f != null -> f
            g != null -> g
            else -> null
        }
        // The username is used only when both names are blank. The 80 limit counts Char units, and
        // a null result stays null.
        return (joined ?: username?.trim()?.ifEmpty { null })?.take(80)
    }
}
