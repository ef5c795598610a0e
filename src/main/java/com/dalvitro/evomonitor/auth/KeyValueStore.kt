package com.dalvitro.evomonitor.auth

/** A small persistent string map. */
interface KeyValueStore {
    fun get(key: String): String?

    fun put(values: Map<String, String>)

    fun remove(keys: Set<String>)

    /** Removes [removeKeys], then puts [putValues], in one atomic commit. */
    fun update(removeKeys: Set<String>, putValues: Map<String, String>)
}
