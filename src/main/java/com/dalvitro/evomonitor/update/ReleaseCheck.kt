package com.dalvitro.evomonitor.update

/**
 * Entscheidungslogik der Update-Prüfung.
 */
object ReleaseCheck {
    /**
     * Eine Release-Version: genau drei Zahlengruppen mit je 1 bis 4 ASCII-Ziffern.
     */
    private val RELEASE_VERSION = Regex("""^([0-9]{1,4})\.([0-9]{1,4})\.([0-9]{1,4})$""")

    /** Eine installierte Version: wie [RELEASE_VERSION], optional gefolgt von einem Suffix, das mit `-` oder `+` beginnt. */
    private val INSTALLED_PREFIX = Regex("""^([0-9]{1,4})\.([0-9]{1,4})\.([0-9]{1,4})(?:[-+].*)?$""")

    /**
     * Die erste nicht leere, getrimmte Zeile von [body], wenn sie eine Release-Version ist, sonst null.
     */
    fun parseVersion(body: String): String? =
        body
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?.takeIf { RELEASE_VERSION.matches(it) }

    /**
     * `true`, wenn [latest] numerisch größer als [installedName] ist. Passt eine der beiden Versionen
     * nicht zum erwarteten Muster, ist das Ergebnis `false`.
     */
    fun isNewer(
        installedName: String,
        latest: String,
    ): Boolean {
        // The installed name may carry a suffix starting with - or +, which is ignored;
        // "1.2.3-debug" compares as 1.2.3.
        val installed = INSTALLED_PREFIX.matchEntire(installedName) ?: return false
        // Each group has at most four digits, so toInt() cannot overflow.
        val current = installed.groupValues.drop(1).map { it.toInt() }
        // latest must be a bare release version; "1.3.0-rc" yields false.
        val release = RELEASE_VERSION.matchEntire(latest) ?: return false
        val next = release.groupValues.drop(1).map { it.toInt() }
        for (i in 0..2) {
            // Groups are compared as numbers, so 1.10.0 beats 1.9.9, unlike a string comparison.
            // Equal versions return false.
            if (next[i] != current[i]) return next[i] > current[i]
        }
        return false
    }

    /**
     * Ob [installedName] mit einer Release-Version verglichen werden kann.
     */
    fun canCompare(installedName: String): Boolean = INSTALLED_PREFIX.matches(installedName)

    private const val MAX_URL = 2048

    /** `true` für eine nicht zu lange `https://`-URL ohne Leerraum, Steuerzeichen, `"`, `\`, `<` und `>`. */
    fun isSafeHttpsUrl(url: String): Boolean =
        url.length <= MAX_URL &&
            url.startsWith("https://") && url.length > "https://".length &&
            url.none { c -> c == '"' || c == '\\' || c == '<' || c == '>' || c.isWhitespace() || Character.isISOControl(c) }
}
