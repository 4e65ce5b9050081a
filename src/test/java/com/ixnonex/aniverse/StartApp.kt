package com.ixnonex.aniverse

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/**
 * Starts the app: MainActivity under Robolectric, with the deep link (-Dlink=...) and notification
 * extras (-Dextras=key=value,key=value) given on the command line. Lets the main looper run for
 * -Dwait seconds, writes a PNG of the window (-Dpng, default target/start.png) and prints the
 * texts on screen. Not part of the test suite: README, "Starting the app"; stubs/app starts it through
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    // Its clock drives Compose's frames; with the looper alone, home's feed is laid out but not drawn.
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // What the manifest's InitializationProvider does on a device; Robolectric starts no providers.
        WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        // Robolectric's native graphics set themselves up on their first call, which aborts the JVM
        // when it comes from a background thread (an image decoded for Coil): make it here first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Coroutine delays run on the real clock, so the looper is advanced alongside it.
        repeat(10 * (System.getProperty("wait") ?: "5").toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
        }

        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png") ?: "target/start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window written to $png")
        println("Texts on screen:")
        composeRoots(root).forEach { printTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  (" + it + ")") }
        node.children.forEach { printTexts(it) }
    }
}
