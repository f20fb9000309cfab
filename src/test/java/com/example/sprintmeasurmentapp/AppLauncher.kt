/*
 * Launches MainActivity under the compose rule and waits for the UI to settle. It then copies the
 * window's pixels and crops them to the compose root before writing a PNG. The capture needs
 * Robolectric's native graphics mode, and it idles the main looper so the posted PixelCopy
 * finishes before the bitmap is read.
 */
package com.example.sprintmeasurmentapp

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, Robolectric: MainActivity draws its home screen and a screenshot of
 * it is written to target/screenshots/home.png. Not part of the test suite; run it with
 * `mvn test -Dtest=AppLauncher`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // Robolectric starts no ContentProviders, so the host initialises ML Kit itself.
        MlKitContext.initializeIfNeeded(rule.activity)
        // Lets composition and layout finish so that the screenshot shows the drawn screen.
        rule.waitForIdle()
        // The path is relative to the working directory. mkdirs creates target/screenshots the
        // first time it runs.
        val out = File("target/screenshots/home.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { captureRoot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppLauncher: home screen drawn, screenshot at ${out.absolutePath}")
    }

    /** PixelCopy of the window cropped to the compose root (captureToImage times out here). */
    private fun captureRoot(): Bitmap {
        // The root node's bounds in window coordinates give the crop rectangle inside the
        // full-window copy.
        val bounds = rule.onRoot().fetchSemanticsNode().boundsInWindow
        val window = rule.activity.window
        val full = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The listener ignores the copy result. The copy is carried out through the main looper.
        PixelCopy.request(window, full, {}, Handler(Looper.getMainLooper()))
        // Running the main looper's pending work completes the copy, so full holds pixels before
        // it is cropped.
        shadowOf(Looper.getMainLooper()).idle()
        return Bitmap.createBitmap(full, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
    }
}
