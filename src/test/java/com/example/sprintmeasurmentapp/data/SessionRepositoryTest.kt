/*
 * Runs SessionRepository against a live socket server whose URL comes from the sprint.serverUrl
 * system property. A second SocketClient acts as another device. Coroutines on an IO scope collect
 * the events of both clients into thread-safe lists, and waitFor polls conditions while idling
 * Robolectric's main looper. setUp disconnects the process-wide repository so that session state
 * from an earlier test cannot leak in. tearDown disconnects both clients and cancels the
 * collectors.
 */
package com.example.sprintmeasurmentapp.data

import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.sprintmeasurmentapp.data.model.SessionConfig
import com.example.sprintmeasurmentapp.data.model.SessionInfo
import com.example.sprintmeasurmentapp.data.model.SessionState
import com.example.sprintmeasurmentapp.data.repository.RepoEvent
import com.example.sprintmeasurmentapp.data.repository.SessionRepository
import com.example.sprintmeasurmentapp.data.socket.SocketClient
import com.example.sprintmeasurmentapp.data.socket.SocketEvent
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionRepositoryTest {
    /**
     * The test class fails at construction with a NullPointerException when the property is not
     * set.
     */
    private val url = System.getProperty("sprint.serverUrl")!!
    private val config = SessionConfig(60f, 7.5f, 5f)
    private val scope = CoroutineScope(Dispatchers.IO)
    private val other = SocketClient(url)
    private val otherEvents = CopyOnWriteArrayList<SocketEvent>()
    /**
     * CopyOnWriteArrayList is used because collectors append on IO threads while the test thread
     * reads.
     */
    private val repoEvents = CopyOnWriteArrayList<RepoEvent>()

    /**
     * The repository's current session, which is null outside a session.
     */
    private val s: SessionInfo? get() = SessionRepository.session.value

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Polls up to 1000 times with 10 ms sleeps, so the limit is about 10 s plus looper work.
        repeat(1000) {
            if (cond()) return
            Thread.sleep(10)
            // Idling the main looper between polls delivers anything the repository has posted to
            // the main thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
        fail("timed out: $what")
    }

    /**
     * UNDISPATCHED runs the coroutine up to collect before launch returns, so the subscription
     * exists before the test triggers any event.
     */
    private fun <T> Flow<T>.into(list: MutableList<T>) = scope.launch(start = CoroutineStart.UNDISPATCHED) { collect { list += it } }

    @Before
    fun setUp() {
        SessionRepository.disconnect()
        // Subscribes after the disconnect, so the lists start empty for this test.
        SessionRepository.events.into(repoEvents)
        other.events.into(otherEvents)
    }

    @After
    fun tearDown() {
        other.disconnect()
        SessionRepository.disconnect()
        scope.cancel()
    }

    /** Creates a session in the repository and lets [other] join it; returns its id. */
    private fun createAndJoin(): String {
        SessionRepository.connect()
        SessionRepository.createSession(config)
        // Waits for clock sync as well as creation, because later assertions read clockOffsetMs.
        waitFor("created and synced") { s?.clockSynced == true }
        val id = s!!.sessionId
        other.connect()
        // The join callback is ignored. Success is read from the SessionJoined event instead.
        other.joinSession(id) { _, _, _ -> }
        // Both sides must agree: the repository lists two devices, and other has received its
        // SessionJoined.
        waitFor("two devices") { s?.devices?.size == 2 && otherEvents.any { it is SocketEvent.SessionJoined } }
        return id
    }

    @Test
    fun createJoinAndRejoin() {
        val id = createAndJoin()
        val me = s!!
        assertTrue(me.isCreator)
        assertEquals(SessionRepository.deviceId, me.myDeviceId)
        assertEquals("Device 1", me.myDeviceName)
        assertEquals(config, me.config)
        // Both clients run on the same machine, so the measured clock offset should stay under 100
        // ms.
        assertTrue(abs(me.clockOffsetMs) < 100)
        val joined = otherEvents.filterIsInstance<SocketEvent.SessionJoined>().single()
        // The joining device gets the member role and the next device name.
        assertEquals(listOf(id, "member", "Device 2"), listOf(joined.sessionId, joined.role, joined.deviceName))
        assertEquals(2, joined.devices.size)

        SessionRepository.disconnect()
        // disconnect clears the session before it returns.
        assertEquals(null, s)
        // Rejoins as creator with a null third argument. The asserts expect the same session id,
        // device id, name and creator flag to come back.
        SessionRepository.rejoinSession(id, "creator", null)
        waitFor("rejoined") { s != null }
        assertEquals(listOf(id, me.myDeviceId, "Device 1", true),
            listOf(s!!.sessionId, s!!.myDeviceId, s!!.myDeviceName, s!!.isCreator))
        // lastSessionId records the session that was last rejoined.
        assertEquals(id, SessionRepository.lastSessionId)
    }

    @Test
    fun raceCycleSortsCrossingsAndSavesPhotosToGallery() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Empties the gallery so that single() below finds only this run.
        PhotoFinishGallery.clear(ctx)
        createAndJoin()

        SessionRepository.startRun(System.currentTimeMillis())
        waitFor("racing") { s?.state == SessionState.RACING }
        // A 40 by 30 JPEG is sent as Base64 with NO_WRAP, which means without line breaks.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // Device 1 reports 1500 ms first, then Device 2 reports 1200 ms. The list is ordered by
        // elapsed time, so Device 2 comes first even though it arrived later.
        SessionRepository.reportCrossing(1500.0, Base64.encodeToString(jpeg, Base64.NO_WRAP))
        waitFor("first crossing") { s?.crossings?.size == 1 }
        other.sendCrossingDetected(1200.0, null)
        waitFor("two crossings") { s?.crossings?.size == 2 }
        assertEquals(listOf(1200.0 to "Device 2", 1500.0 to "Device 1"), s!!.crossings.map { it.elapsedMs to it.deviceName })

        SessionRepository.finishRun()
        waitFor("finished") { s?.state == SessionState.FINISHED }
        // The run is saved to the gallery after FINISHED is reached, so this is waited for
        // separately.
        waitFor("saved to gallery") { PhotoFinishGallery.runs.value.isNotEmpty() }
        val saved = PhotoFinishGallery.runs.value.single().crossings
        // The saved run keeps the time order, and only Device 1's crossing carries a photo.
        assertEquals(listOf("Device 2" to false, "Device 1" to true), saved.map { it.deviceName to (it.bitmap != null) })

        // Resetting returns to READY with an empty crossing list and emits RunReset.
        SessionRepository.resetRun()
        waitFor("ready") { s?.state == SessionState.READY }
        assertTrue(s!!.crossings.isEmpty())
        assertTrue(repoEvents.any { it is RepoEvent.RunReset })
    }

    @Test
    fun joiningUnknownSessionEndsInError() {
        SessionRepository.connect()
        // No session has this id. The test expects exactly one Error event carrying the server's
        // message, and no session.
        SessionRepository.joinSession("NOPE-0")
        waitFor("error event") { repoEvents.isNotEmpty() }
        assertEquals(listOf(RepoEvent.Error("Session not found")), repoEvents)
        assertEquals(null, s)
    }
}
