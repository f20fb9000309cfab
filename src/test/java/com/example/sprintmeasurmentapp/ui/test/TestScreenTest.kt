/*
 * Drives the app under Robolectric through its test screen with a scripted runner: start() writes
 * PNG frames of a dark bar sweeping across the image, names their folder in the
 * sprint.cameraFrames property for the camera to feed, opens Solo Test Mode and presses START in
 * the chosen start mode. The pose detector then finds the bar as the figure. Each test advances
 * the main looper and the Compose clock and checks the displayed texts, the buffers written to
 * ShadowAudioTrack, or pixels copied from the window. The property is cleared after each test so
 * that later camera binds get no frames.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.sprintmeasurmentapp.MainActivity
import com.example.sprintmeasurmentapp.data.settings.AppSettings
import com.example.sprintmeasurmentapp.data.settings.StartMode
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TestScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun clearFrames() {
        System.clearProperty("sprint.cameraFrames")
    }

    /**
     * Opens the test screen in [mode], its camera showing a dark runner going across the line and
     * back (centre x 0.2 .. 0.8 .. 0.2), and presses START.
     */
    private fun start(mode: StartMode) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        AppSettings.setStartMode(app, mode)
        MlKitContext.initializeIfNeeded(app)
        // Paths.get("target") is relative to the working directory, which must already hold a
        // target folder, or createTempDirectory throws.
        val dir = Files.createTempDirectory(Paths.get("target"), "frames").toFile()
        // Each value is the bar's centre in tenths of the width: tenths × 12 px on a 120 px frame,
        // so 2 gives 24 px = 0.2 and 8 gives 96 px = 0.8. Rows 40 to 149 make the figure about
        // 0.69 of the 160 px height, above the 40% rule.
        listOf(2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2).forEachIndexed { i, tenths ->
            val frame = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)
            Canvas(frame).apply {
                drawColor(Color.WHITE)
                drawRect(tenths * 12f - 6, 40f, tenths * 12f + 6, 150f, Paint().apply { color = Color.BLACK })
            }
            // Two-digit names keep name order equal to list order, so f10 sorts after f09 rather
            // than after f01.
            File(dir, "f%02d.png".format(i)).outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The camera reads this property when it binds, so it must be set before the screen opens.
        System.setProperty("sprint.cameraFrames", dir.path)
        rule.onNodeWithText("Solo Test Mode").performClick()
        // The camera binds; its first frame takes a while to get through the pose engine.
        rule.waitForIdle()
        // This is a wall-clock wait: waitForIdle covers the main looper and Compose, not the
        // frame-feed or detector threads.
        Thread.sleep(1000)
        rule.onNodeWithText("START").performClick()
    }

    /**
     * Unlike onNodeWithText, this counts matches and does not fail on none or several.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the merged Text list of the one matching node, so a results row yields all its
     * texts. It fails unless exactly one node matches.
     */
    private fun texts(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }

    /** Moves the clock 200 ms at a time (one camera frame each) until [text] shows. */
    private fun runUntil(text: String) {
        // At most 150 steps, or 30 s of looper time. The 30 ms real sleep lets the feed and
        // detector threads hand the frame through before the UI is checked.
        repeat(150) {
            if (shown(text)) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(30)
            rule.waitForIdle()
        }
        fail("\"$text\" never showed")
    }

    @Test
    fun buttonStartRecordsCrossingWithPhotoFinish() {
        val tones = CopyOnWriteArrayList<Int>()
        // Records the byte length of each buffer written to an AudioTrack, in write order.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> tones.add(data.size) }
        start(StartMode.BUTTON)
        runUntil("#1")
        // START: a 1 s tone of 16-bit samples.
        assertEquals(88200, tones.first())
        // The merged texts of the first results row: label, total time, then split.
        val row = texts("#1")
        // One frame per 200 ms step after START: the runner passes the line between the 2nd and 4th
        // frame (about 0.4 s); a slow frame slips by a step.
        val total = row[1].removeSuffix(" s").toDouble()
        assertTrue("total $total", total in 0.3..3.0)
        // For the first crossing the split is the total, shown after a leading "  +".
        assertEquals("  +${row[1]}", row[2])

        rule.onNodeWithText("STOP").performClick()
        rule.onNodeWithText("#1").performClick()
        // STOP ends the run, and tapping the row opens its photo-finish image, which is cropped
        // here from the window.
        val photo = capture(
            rule.onNodeWithContentDescription("Crossing 1 photo-finish", useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
        )
        val mid = photo.width / 2
        // Counts the rows that have a strongly red pixel within 3 px of the image's centre column.
        val redRows = (0 until photo.height).count { y ->
            (mid - 3..mid + 3).any { x -> photo.getPixel(x, y).let { Color.red(it) > 200 && Color.green(it) < 90 } }
        }
        // Dashed: red on about 2/3 of the rows.
        assertTrue("red rows $redRows of ${photo.height}", redRows > photo.height / 2 && redRows < photo.height * 9 / 10)
        // Sums the greenish pixels across the top eighth of the photo, where the test expects
        // green text, and needs more than 20.
        val greenTop = (0 until photo.height / 8).sumOf { y ->
            (0 until photo.width).count { x -> photo.getPixel(x, y).let { Color.green(it) > 120 && Color.red(it) < 120 } }
        }
        assertTrue("green text pixels $greenTop", greenTop > 20)

        rule.onNodeWithText("NEXT RUN").performClick()
        // NEXT RUN must clear the results and bring back START.
        assertTrue(!shown("#1") && shown("START"))
    }

    @Test
    fun countdownShowsMarksThenSetThenRuns() {
        val tones = CopyOnWriteArrayList<Int>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> tones.add(data.size) }
        start(StartMode.COUNTDOWN)
        rule.onNodeWithText("ON YOUR MARKS").assertExists()
        // Each 1.7 s of Compose clock must move the countdown one stage: marks, then SET, then a
        // running clock with STOP.
        rule.mainClock.advanceTimeBy(1700)
        rule.onNodeWithText("SET").assertExists()
        rule.mainClock.advanceTimeBy(1700)
        rule.onNodeWithText("STOP").assertExists()
        // Reads the running time, moves both real time and the Compose clock 50 ms, and expects a
        // different text, so the time is ticking.
        val time = texts(" s", substring = true)
        Thread.sleep(50)
        rule.mainClock.advanceTimeBy(50)
        assertNotEquals(time, texts(" s", substring = true))
        // Tones are written off the main thread, so this polls for up to 2 s of real time for the
        // third one.
        repeat(100) { if (tones.size < 3) Thread.sleep(20) }
        // Two 150 ms tones, then the 600 ms start tone, which the countdown's end must not cut.
        assertEquals(listOf(13230, 13230, 52920), tones.toList())
    }

    @Test
    fun lineCrossStartsOnFirstCrossingAndRecordsTheNext() {
        start(StartMode.LINE_CROSS)
        rule.onNodeWithText("WAIT FOR FIRST CROSSING\u2026").assertExists()
        // The bar's centre passes mid-width on the way right, which starts the clock and adds no
        // row. Passing back records #1.
        runUntil("STOP")
        assertTrue(!shown("#1"))
        runUntil("#1")
    }

    @Test
    fun loudSoundStartsTheClockAndCancelDisarms() {
        val loud = AtomicBoolean(false)
        // Every read sleeps 10 ms and fills the buffer with 30000 while loud is set, and with
        // silence otherwise.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(10)
                    a.fill(if (loud.get()) 30000 else 0, offset, offset + size)
                    return size
                }
            }
        }
        start(StartMode.SOUND_DETECT)
        rule.onNodeWithText("LISTENING FOR START\u2026").assertExists()
        // Cancel while the input is silent; the 300 ms of loud input afterwards must start
        // nothing.
        rule.onNodeWithText("CANCEL").performClick()
        rule.waitForIdle()
        loud.set(true)
        Thread.sleep(300)
        rule.waitForIdle()
        assertTrue(shown("START") && !shown("STOP"))

        // START listens again. The input is still loud, so the clock must start within 2 s of real
        // time.
        rule.onNodeWithText("START").performClick()
        repeat(100) { if (!shown("STOP")) { Thread.sleep(20); rule.waitForIdle() } }
        rule.onNodeWithText("STOP").assertExists()
    }

    /** What the window shows inside [bounds] (PixelCopy: captureToImage times out here). */
    private fun capture(bounds: Rect): Bitmap {
        val window = rule.activity.window
        val full = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The copy's callback is posted to the main looper, which idle() runs before the crop. The
        // bounds are truncated to whole pixels.
        PixelCopy.request(window, full, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        return Bitmap.createBitmap(full, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
    }
}
