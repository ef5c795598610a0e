package com.dalvitro.evomonitor.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dalvitro.evomonitor.AppTest
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The app's start on this machine, where Robolectric is the Android host: starts the stand-ins,
 * launches MainActivity through MonitorApp and prints the texts on screen after each step of
 * `-Dsteps` (separated by ';'): a text or test tag to tap, `type:KEY=TEXT`, `back`, or `browser`
 * (follow the URL the app opened, as a browser would, and hand the redirect back to MainActivity).
 * Under NATIVE graphics it also writes target/start/step-N.png. Not part of the test suite: `stubs/start`.
 */
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        launch()
        show(0, "start")
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            when {
                step == "back" -> activity.onBackPressedDispatcher.onBackPressed()
                step == "browser" -> browse(checkNotNull(openedUrl()) { "the app opened no URL" })
                step.startsWith("type:") -> step.removePrefix("type:").split('=', limit = 2).let { type(it[0], it[1]) }
                else -> click(step)
            }
            show(i + 1, step)
        }
    }

    /** Lets the app's background work land, then prints the screen (and draws it under NATIVE graphics). */
    private fun show(n: Int, step: String) {
        repeat(40) { idle(); Thread.sleep(25) }
        println("== $n: $step\n" + texts().joinToString("\n") { "  $it" })
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start/step-$n.png").apply { parentFile.mkdirs() }.outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
