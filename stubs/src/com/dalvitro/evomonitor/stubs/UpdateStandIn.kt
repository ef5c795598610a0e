package com.dalvitro.evomonitor.stubs

import java.io.File

/**
 * Stand-in for the update server on https://repo.example: plain static files (VERSION, sha256sums.txt,
 * evo-monitor.apk, a sha256sums.txt.sig only if one is there) served from [dir] under the path
 * UpdateConfig names; 404 for a file that is not there.
 */
class UpdateStandIn(private val defaultDir: File) {
    /** The folder served; tests may point it at a copy. */
    @Volatile var dir: File = defaultDir

    /** Back to the update files of stubs/update/. */
    fun reset() {
        dir = defaultDir
    }

    internal fun handle(call: StandInCall) {
        val name = call.path.removePrefix(PREFIX)
        val file = File(dir, name)
        if (call.method != "GET") return call.text(405, "method not allowed")
        if (!call.path.startsWith(PREFIX) || '/' in name || name.startsWith(".") || !file.isFile) {
            return call.text(404, "not found")
        }
        call.send(200, "application/octet-stream", file.readBytes())
    }

    private companion object {
        const val PREFIX = "/repository/evo-bin-dev/evo-monitor-android/dev/latest/"
    }
}
