package com.example

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the host's part of a run by hand. Starts MainActivity under Robolectric with the
 * service setting pointed at -Dservice (default the stand-in at http://127.0.0.1:8787), keeps its
 * main looper running for -Dseconds, prints what the screen shows whenever it changes and saves
 * the last screen to -Dshot (default ../voxanon.png). See README.md.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val intent = appIntent(System.getProperty("service", "http://127.0.0.1:8787"))
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            val end = System.currentTimeMillis() + 1000L * System.getProperty("seconds", "20").toLong()
            var shown = ""
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.mainClock.advanceTimeBy(100)
                val screen = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
                    .flatMap { it.texts() }.joinToString(" | ")
                if (screen != shown) println("[${System.currentTimeMillis() % 100_000}] $screen")
                shown = screen
            }
            val shot = File(System.getProperty("shot", "../voxanon.png"))
            scenario.onActivity { activity ->
                shot.outputStream().use {
                    activity.window.decorView.rootView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
            println("screenshot: ${shot.canonicalPath}")
        }
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            children.flatMap { it.texts() }
}
