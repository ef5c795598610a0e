package com.dalvitro.evomonitor.auth

import android.content.Context

/** [KeyValueStore] on private `SharedPreferences`; every write is one synchronous `commit()`. */
class SharedPreferencesStore(context: Context, name: String = DEFAULT_NAME) : KeyValueStore {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(values: Map<String, String>) = update(emptySet(), values)

    override fun remove(keys: Set<String>) = update(keys, emptyMap())

    override fun update(removeKeys: Set<String>, putValues: Map<String, String>) {
        val editor = prefs.edit()
        // Removals are staged first, so a key both removed and put keeps its new value.
        removeKeys.forEach { editor.remove(it) }
        putValues.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    override fun toString(): String = "SharedPreferencesStore"

    private companion object {
        const val DEFAULT_NAME = "evo_monitor_auth"
    }
}
