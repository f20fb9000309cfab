/*
 * Drives the session screen end to end: MainActivity runs under Robolectric against the server at
 * sprint.serverUrl, and a separate SocketClient plays the second phone. Before the activity
 * starts, the outer rule grants camera and microphone permissions, initialises ML Kit and points
 * sprint.cameraFrames at generated PNG frames of a runner crossing the line. waitFor is the only
 * thing that moves time. Each poll advances the main looper by cameraMs, which the camera frames
 * follow, and advances the compose clock by 40 ms, so races progress only while a test is waiting.
 * Helpers create a session with the second device joined, switch the start mode through Settings,
 * and stop and reset a run.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.sprintmeasurmentapp.MainActivity
import com.example.sprintmeasurmentapp.data.model.SessionConfig
import com.example.sprintmeasurmentapp.data.repository.SessionRepository
import com.example.sprintmeasurmentapp.data.settings.AppSettings
import com.example.sprintmeasurmentapp.data.settings.StartMode
import com.example.sprintmeasurmentapp.data.socket.SocketClient
import com.example.sprintmeasurmentapp.data.socket.SocketEvent
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The session screen run from MainActivity against the server stand-in, with a second device. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiDeviceScreenTest {
    /**
     * A getter, so the application is looked up at each use.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * This rule is not annotated itself. It runs inside chain, so the setup below happens before
     * the activity launches.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The outer statement does its setup and then calls base.evaluate, which starts the activity
     * through rule. Permissions, ML Kit and the frames path are therefore in place when
     * MainActivity starts.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                MlKitContext.initializeIfNeeded(app)
                // The camera frames directory is passed through a system property.
                System.setProperty("sprint.cameraFrames", writeRunnerFrames().path)
                base.evaluate()
            }
        }
    }).around(rule)

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Created with the test instance, but it connects only in connectSecond.
     */
    private val second = SocketClient(System.getProperty("sprint.serverUrl")!!)
    private val secondEvents = CopyOnWriteArrayList<SocketEvent>()

    @After
    fun tearDown() {
        second.disconnect()
        scope.cancel()
        // SessionRepository is process-wide, so it is disconnected after every test.
        SessionRepository.disconnect()
    }

    @Test
    fun createShowsIdAndQrCodeSecondDeviceJoinsAndRejoinReturns() {
        rule.onNodeWithText("Create New Session").performClick()
        rule.onNodeWithText("CREATE SESSION").performClick()
        waitFor("QR code") { exists(hasContentDescription("Session QR code")) }
        // The id decoded from the on-screen QR image must equal the repository's session id and
        // must also be shown as text.
        val id = decodeQrCode()
        assertEquals(SessionRepository.session.value!!.sessionId, id)
        rule.onNodeWithText(id).assertExists()

        connectSecond()
        // The join callback is ignored. The UI listing Device 2 is what gets checked.
        second.joinSession(id) { _, _, _ -> }
        waitFor("second device listed") { exists(hasText("Device 2")) }
        rule.onNodeWithText("This device: Device 1 \u00b7 creator").assertExists()

        // Leaving offers a rejoin button with the last id. After REJOIN, the same creator identity
        // and device list return.
        rule.onNodeWithText("Leave").performScrollTo().performClick()
        rule.onNodeWithText("\u21a9 Rejoin: $id").performClick()
        rule.onNodeWithText("REJOIN").performClick()
        waitFor("rejoined") { exists(hasText("This device: Device 1 \u00b7 creator")) }
        rule.onNodeWithText(id).assertExists()
        rule.onNodeWithText("Device 2").assertExists()
    }

    @Test
    fun typedIdJoinsAndUnknownIdShowsServerError() {
        connectSecond()
        // Here the second client creates the session, so the app joins as Device 2 with the member
        // role. The latch waits up to 10 s for the id.
        val latch = CountDownLatch(1)
        var id = ""
        // id is set on the callback's thread. countDown and await order that write before the read
        // on the test thread.
        second.createSession(SessionConfig(100f, 15f, 5f)) { sid, _ -> id = sid!!; latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)

        joinByTypedId(id)
        waitFor("joined") { exists(hasText("This device: Device 2 \u00b7 member")) }
        rule.onNodeWithText("Device 1 (creator)").assertExists()

        rule.onNodeWithText("Leave").performScrollTo().performClick()
        // After leaving, an unknown id brings up the server's error text.
        joinByTypedId("NOSUCH")
        waitFor("server error") { exists(hasText("Session not found")) }
    }

    @Test
    fun buttonRaceListsBothDevicesCrossingsSavesRunAndNextRunClears() {
        // Sets BUTTON mode directly through AppSettings before the session screen opens.
        AppSettings.setStartMode(app, StartMode.BUTTON)
        createSessionWithSecondDevice()

        rule.onNodeWithText("START").performClick()
        // One start signal on the second device means this is the first run.
        waitForStartOnBothDevices(1)
        // The runner crosses this device's line in the camera frames.
        waitFor("camera crossing") { exists(hasText("#1") and hasText("Device 1")) }
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val jpeg = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // Device 2 reports 1.0 ms, which is earlier than the camera crossing. It therefore sorts
        // first and pushes Device 1's crossing to #2. A JPEG photo is attached.
        second.sendCrossingDetected(1.0, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
        waitFor("crossings in time order") {
            exists(hasText("#1") and hasText("Device 2")) && exists(hasText("#2") and hasText("Device 1"))
        }
        // Each row expands to show a photo: Device 2's from the JPEG that was sent, and Device 1's
        // from the camera.
        rule.onNode(hasText("#1") and hasText("Device 2")).performClick()
        rule.onNodeWithContentDescription("Crossing 1 photo-finish").assertExists()
        rule.onNode(hasText("#2") and hasText("Device 1")).performClick()
        rule.onNodeWithContentDescription("Crossing 2 photo-finish").assertExists()

        // STOP finishes the run, and NEXT RUN resets it and empties the list.
        rule.onNodeWithText("STOP").performClick()
        waitFor("finished") { exists(hasText("NEXT RUN")) }
        rule.onNodeWithText("NEXT RUN").performClick()
        waitFor("cleared") { exists(hasText("START")) && !exists(hasText("#1")) }

        // After leaving, the history screen shows the saved run with both crossings.
        rule.onNodeWithText("Leave").performScrollTo().performClick()
        rule.onNodeWithText("Session History").performClick()
        waitFor("run in history") { exists(hasText("2 crossing(s)", substring = true)) }
    }

    @Test
    fun lineCrossSoundAndCountdownStartTheRaceOnBothDevices() {
        // The AudioRecord shadow fills every requested sample with 30000 and reports the full size
        // as read, which gives a constant loud input for sound detection.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) =
                size.also { data.fill(30000, offset, offset + size) }
        })
        // A preparation time of 1 s keeps the countdown short.
        createSessionWithSecondDevice(preparationTime = "1")
        // LINE_CROSS: the runner's crossing of this device's line starts the run and is not listed.
        chooseStartMode(StartMode.LINE_CROSS)
        rule.onNodeWithText("START").performClick()
        // In LINE_CROSS mode the screen waits in this state until the camera crossing happens.
        rule.onNodeWithText("WAIT FOR FIRST CROSSING\u2026").assertExists()
        waitForStartOnBothDevices(1)
        // The crossing that started the run is not listed.
        assertFalse(exists(hasText("#1")))
        stopAndReset()
        // SOUND_DETECT: a loud microphone starts the run.
        chooseStartMode(StartMode.SOUND_DETECT)
        rule.onNodeWithText("START").performClick()
        // The signal counts add up across the three starts, giving 1, 2 and 3.
        waitForStartOnBothDevices(2)
        stopAndReset()
        // COUNTDOWN: ON YOUR MARKS, SET, then the start, over the session's preparation time.
        chooseStartMode(StartMode.COUNTDOWN)
        rule.onNodeWithText("START").performClick()
        // ON YOUR MARKS shows right after START, then SET follows before the start.
        rule.onNodeWithText("ON YOUR MARKS").assertExists()
        waitFor("SET") { exists(hasText("SET")) }
        waitForStartOnBothDevices(3)
    }

    private fun createSessionWithSecondDevice(preparationTime: String? = null) {
        rule.onNodeWithText("Create New Session").performClick()
        // Replaces the field's text before the session is created.
        preparationTime?.let { rule.onNode(hasText("Preparation time (s)")).performTextReplacement(it) }
        rule.onNodeWithText("CREATE SESSION").performClick()
        // cameraMs of 0 keeps the camera clock still, so the runner frames do not advance before a
        // race starts. Only the compose clock moves.
        waitFor("session", 0) { SessionRepository.session.value != null }
        connectSecond()
        second.joinSession(SessionRepository.session.value!!.sessionId) { _, _, _ -> }
        // Both the second device and clock sync must be shown before a run can be started.
        waitFor("second device and clock", 0) { exists(hasText("Device 2")) && exists(hasText("Clock synced")) }
    }

    private fun waitForStartOnBothDevices(runs: Int) = waitFor("start on both devices") {
        // Checks STOP on this device and the number of start signals the second device has
        // received.
        exists(hasText("STOP")) && secondEvents.count { it is SocketEvent.RaceStartSignal } == runs
    }

    private fun chooseStartMode(mode: StartMode) {
        rule.onNodeWithText("Settings").performClick()
        // mode.label is the option's text. It is scrolled into view before it is clicked.
        rule.onNodeWithText(mode.label).performScrollTo().performClick()
        rule.onNodeWithText("\u2190 KEMBALI").performClick()
    }

    private fun stopAndReset() {
        rule.onNodeWithText("STOP").performClick()
        waitFor("finished") { exists(hasText("NEXT RUN")) }
        rule.onNodeWithText("NEXT RUN").performClick()
        waitFor("reset") { exists(hasText("START")) }
    }

    private fun joinByTypedId(id: String) {
        rule.onNodeWithText("Enter Session ID manually").performClick()
        // The only text field on the screen takes the id.
        rule.onNode(hasSetTextAction()).performTextInput(id)
        rule.onNodeWithText("Join").performClick()
    }

    private fun connectSecond() {
        second.connect()
        // The collector runs on the IO scope and is cancelled in tearDown.
        scope.launch { second.events.collect { secondEvents += it } }
    }

    /**
     * A lookup that does not assert. It returns true when at least one node matches, so waitFor
     * can poll without throwing.
     */
    private fun exists(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Moves the clocks in small steps until [done]; the camera's frames follow the system clock,
     * which [cameraMs] = 0 holds still (so the runner waits before the start).
     */
    private fun waitFor(what: String, cameraMs: Long = 40, done: () -> Boolean) {
        // Up to 400 polls, which is 16 s of compose time. The 10 ms real sleep per poll lets
        // server traffic arrive.
        repeat(400) {
            if (done()) return
            // idleFor advances Robolectric's system clock by cameraMs and runs the main-looper
            // tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cameraMs))
            // The compose clock is advanced separately, which drives the countdown and the running
            // time.
            rule.mainClock.advanceTimeBy(40)
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** What a second phone's scanner sees: the window's pixels of the QR code, decoded. */
    private fun decodeQrCode(): String {
        // The QR code is scrolled into view so that its pixels are in the window copy.
        val node = rule.onNodeWithContentDescription("Session QR code").performScrollTo()
        val b = node.fetchSemanticsNode().boundsInWindow
        val window = rule.activity.window
        val full = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, full, {}, Handler(Looper.getMainLooper()))
        // Running the main looper completes the posted PixelCopy before the bitmap is cropped.
        shadowOf(Looper.getMainLooper()).idle()
        val qr = Bitmap.createBitmap(full, b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt())
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // ARGB pixels feed ZXing's luminance source, and HybridBinarizer thresholds them. decode
        // throws when no QR code is found, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
    }

    /** A dark upright runner on white: 40 frames standing left of the line, then across it. */
    private fun writeRunnerFrames(): File {
        // The frames go into a fresh temporary directory under target.
        val dir = Files.createTempDirectory(Paths.get("target"), "frames").toFile()
        val paint = Paint().apply { color = Color.BLACK }
        for (i in 0 until 70) {
            // Frames 0 to 40 clamp to x = 24 (0.2 × 120), and frame 60 onward sits at x = 96. For
            // example, i = 50 gives 10 / 20 = 0.5, so x = 120 × 0.5 = 60, the middle of the frame.
            val x = 120 * (0.2f + 0.6f * ((i - 40).coerceIn(0, 20) / 20f))
            val frame = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)
            // A black bar 16 px wide and 100 px tall, from y 30 to 130, on a white frame of 120 by
            // 160 px.
            Canvas(frame).apply { drawColor(Color.WHITE); drawRect(x - 8, 30f, x + 8, 130f, paint) }
            // Zero-padded names from f000 to f069 sort in frame order.
            File(dir, "f%03d.png".format(i)).outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return dir
    }
}
