/*
 * Wraps a Socket.IO connection for a shared sprint-timing session. connect() builds a new socket
 * with unlimited reconnection, registers handlers that turn incoming JSON payloads into
 * SocketEvent values, and pushes them into a buffered channel exposed as the events flow. Outgoing
 * calls such as create, join, rejoin, leave, run control and crossings emit JSON on the current
 * socket, and are silently skipped when there is none. The session id, role and device id stored
 * through setSessionInfo and setInstallDeviceId are read on every connect event to re-send
 * rejoin_session. The clock-sync call turns one request and response into a suspending call with a
 * timer-based timeout.
 */
package com.example.sprintmeasurmentapp.data.socket

import com.example.sprintmeasurmentapp.data.model.RemoteCrossing
import com.example.sprintmeasurmentapp.data.model.SessionConfig
import com.example.sprintmeasurmentapp.data.model.SessionDevice
import com.example.sprintmeasurmentapp.data.model.SessionState
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URI
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uses getDouble, so a payload missing any of the three keys throws JSONException instead of
 * getting a default; the values are narrowed to Float.
 */
private fun JSONObject.toSessionConfig() = SessionConfig(
    distance = getDouble("distance").toFloat(),
    estimatedTime = getDouble("estimatedTime").toFloat(),
    preparationTime = getDouble("preparationTime").toFloat()
)

/**
 * Any string other than "racing" or "finished", including an unknown one, maps to READY.
 */
private fun String.toSessionState() = when (this) {
    "racing" -> SessionState.RACING
    "finished" -> SessionState.FINISHED
    else -> SessionState.READY
}

/**
 * Entries that are not JSON objects are dropped by mapNotNull; missing fields become empty strings
 * or false.
 */
private fun JSONArray.toDevices(): List<SessionDevice> = (0 until length()).mapNotNull { i ->
    optJSONObject(i)?.let {
        SessionDevice(
            id = it.optString("id", ""),
            name = it.optString("name", ""),
            isCreator = it.optBoolean("isCreator", false)
        )
    }
}

private fun JSONArray.toCrossings(): List<RemoteCrossing> = (0 until length()).mapNotNull { i ->
    optJSONObject(i)?.toCrossing()
}

/**
 * Missing fields default to id 0, elapsedMs 0.0 and empty strings, so a malformed crossing still
 * yields an object.
 */
private fun JSONObject.toCrossing(): RemoteCrossing = RemoteCrossing(
    id = optLong("id", 0),
    elapsedMs = optDouble("elapsedMs", 0.0),
    deviceId = optString("deviceId", ""),
    deviceName = optString("deviceName", "")
)

class SocketClient(private val serverUrl: String = "https://sprint-server.example") {

    // Replaced on each connect and cleared by disconnect; every emit goes through this nullable
    // reference, so calls made before connect or after disconnect do nothing.
    private var socket: Socket? = null
    private var myRole: String? = null
    private var mySessionId: String? = null
    // trySend from the socket threads never suspends, and its result is ignored, so an event that
    // finds the buffer full is lost. With receiveAsFlow, each event reaches only one collector.
    private val eventChannel = Channel<SocketEvent>(Channel.BUFFERED)
    val events: Flow<SocketEvent> = eventChannel.receiveAsFlow()

    /** Device id sent when creating, joining or rejoining a session */
    private var installDeviceId: String? = null

    /** Fallback device id used when rejoining on reconnect */
    private var myDeviceId: String? = null

    fun setInstallDeviceId(id: String?) {
        installDeviceId = id
    }

    fun connect() {
        // Any earlier socket is disconnected before a new one is built, and forceNew keeps the new
        // socket from sharing a manager with it.
        socket?.disconnect()
        val opts = IO.Options().apply {
            forceNew = true
            reconnection = true
            reconnectionAttempts = Int.MAX_VALUE  // never stop trying to reconnect
            reconnectionDelay = 2000              // start retrying after 2s
            reconnectionDelayMax = 15000          // max 15s between retries
            timeout = 10000
        }
        val s = IO.socket(URI.create(serverUrl), opts)

        // EVENT_CONNECT fires on the first connect as well as on each reconnect. A rejoin is sent
        // only when both session id and role have been stored, and the install id takes precedence
        // over the fallback device id.
        s.on(Socket.EVENT_CONNECT) {
            // Auto-rejoin session on reconnect
            val sid = mySessionId
            val role = myRole
            val did = installDeviceId ?: myDeviceId
            if (sid != null && role != null) {
                val json = JSONObject().apply {
                    put("sessionId", sid)
                    put("role", role)
                    did?.let { put("deviceId", it) }
                }
                s.emit("rejoin_session", json)
            }
        }

        s.on(Socket.EVENT_DISCONNECT) {
        }

        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val msg = args.firstOrNull()?.toString() ?: "Connection error"
            eventChannel.trySend(SocketEvent.Error(msg))
        }

        // sessionId and config are read with throwing getters, so a reply without them raises
        // inside the listener and sends no event. tStartServer is null when the key is absent,
        // JSON null or negative: for example -1 gives null and 5000 gives 5000.
        s.on("session_joined") { args ->
            val json = args[0] as JSONObject
            eventChannel.trySend(
                SocketEvent.SessionJoined(
                    sessionId = json.getString("sessionId"),
                    role = json.optString("role", "member"),
                    deviceId = json.optString("deviceId", ""),
                    deviceName = json.optString("deviceName", ""),
                    config = json.getJSONObject("config").toSessionConfig(),
                    devices = json.optJSONArray("devices")?.toDevices() ?: emptyList(),
                    state = json.optString("state", "ready").toSessionState(),
                    runId = json.optLong("runId", 1),
                    tStartServer = if (!json.isNull("tStartServer")) json.optLong("tStartServer", -1).takeIf { it >= 0 } else null,
                    crossings = json.optJSONArray("crossings")?.toCrossings() ?: emptyList()
                )
            )
        }

        s.on("session_update") { args ->
            val json = args[0] as JSONObject
            eventChannel.trySend(
                SocketEvent.SessionUpdate(
                    devices = json.optJSONArray("devices")?.toDevices() ?: emptyList(),
                    state = json.optString("state", "ready").toSessionState()
                )
            )
        }

        s.on("countdown_schedule") { args ->
            val json = args[0] as JSONObject
            eventChannel.trySend(
                SocketEvent.CountdownSchedule(
                    beep1At = json.optLong("beep1At", 0),
                    beep2At = json.optLong("beep2At", 0),
                    goAt = json.optLong("goAt", 0),
                    starterOffset = json.optDouble("starterOffset", 0.0)
                )
            )
        }

        s.on("race_start_signal") { args ->
            val json = args[0] as JSONObject
            eventChannel.trySend(
                SocketEvent.RaceStartSignal(
                    runId = json.optLong("runId", 0),
                    tStartServer = json.optLong("tStartServer", 0)
                )
            )
        }

        s.on("crossing_added") { args ->
            val json = args[0] as JSONObject
            // A crossing_added payload without a crossing object produces no event. photoJpeg is
            // null both when the key is absent and when it holds JSON null.
            val crossingJson = json.optJSONObject("crossing")
            if (crossingJson != null) {
                eventChannel.trySend(
                    SocketEvent.CrossingAdded(
                        runId = json.optLong("runId", 0),
                        crossing = crossingJson.toCrossing(),
                        photoJpeg = if (!json.isNull("photoJpeg")) json.optString("photoJpeg", null) else null
                    )
                )
            }
        }

        s.on("run_finished") { args ->
            val json = args[0] as JSONObject
            eventChannel.trySend(
                SocketEvent.RunFinished(
                    runId = json.optLong("runId", 0),
                    crossings = json.optJSONArray("crossings")?.toCrossings() ?: emptyList()
                )
            )
        }

        s.on("run_reset") { args ->
            val json = args[0] as? JSONObject
            eventChannel.trySend(SocketEvent.RunReset(runId = json?.optLong("runId", 0) ?: 0))
        }

        s.on("error") { args ->
            val json = args[0] as? JSONObject
            // An object without a message gives an empty error text; only a payload that is not an
            // object gives "Unknown error".
            eventChannel.trySend(SocketEvent.Error(json?.optString("message", "") ?: "Unknown error"))
        }

        // All handlers are registered before connect, so no early event arrives without a
        // listener.
        s.connect()
        socket = s
    }

    fun disconnect() {
        socket?.disconnect()
        // off() with no arguments removes every listener, so a later connect must register them
        // all again, which connect does.
        socket?.off()
        socket = null
    }

    fun isConnected(): Boolean = socket?.connected() == true

    // The result comes back through the ack, and empty strings are turned into null. With no
    // socket the callback is never invoked.
    fun createSession(config: SessionConfig, callback: (sessionId: String?, error: String?) -> Unit) {
        val json = JSONObject().apply {
            put("config", JSONObject().apply {
                put("distance", config.distance)
                put("estimatedTime", config.estimatedTime)
                put("preparationTime", config.preparationTime)
            })
            installDeviceId?.let { put("deviceId", it) }
        }
        socket?.emit("create_session", arrayOf(json), Ack { args ->
            val resp = args[0] as? JSONObject
            callback(
                resp?.optString("sessionId", "")?.takeIf { it.isNotEmpty() },
                resp?.optString("error", "")?.takeIf { it.isNotEmpty() }
            )
        })
    }

    fun joinSession(sessionId: String, callback: (success: Boolean, config: SessionConfig?, error: String?) -> Unit) {
        val json = JSONObject().apply {
            put("sessionId", sessionId)
            installDeviceId?.let { put("deviceId", it) }
        }
        socket?.emit("join_session", arrayOf(json), Ack { args ->
            val resp = args[0] as? JSONObject
            // success is read with getBoolean, which throws when the key is absent or not a
            // boolean.
            val success = resp?.getBoolean("success") == true
            callback(
                success,
                resp?.optJSONObject("config")?.toSessionConfig(),
                resp?.optString("error", "")?.takeIf { it.isNotEmpty() }
            )
        })
    }

    // Sends the same payload as the automatic rejoin in connect, but stores nothing;
    // setSessionInfo is what makes reconnects repeat it.
    fun rejoinSession(sessionId: String, role: String, deviceId: String?) {
        val json = JSONObject().apply {
            put("sessionId", sessionId)
            put("role", role)
            deviceId?.let { put("deviceId", it) }
        }
        socket?.emit("rejoin_session", json)
    }

    fun leaveSession() {
        socket?.emit("leave_session")
    }

    /**
     * Single clock-sync round trip: emits sampleId+t0, waits for clock_sync_response with same sampleId.
     * Returns (t1, t2) from the response, or null on timeout or when there is no socket.
     */
    suspend fun sendClockSyncRequestAsync(sampleId: String, t0: Long, timeoutMs: Long = 3000): Pair<Long, Long>? {
        return suspendCancellableCoroutine { cont ->
            val s = socket ?: run {
                cont.resume(null)
                return@suspendCancellableCoroutine
            }
            // Set before resuming, so whichever comes first, the matching response or the timer,
            // completes the continuation and the other path returns without resuming again.
            var handled = false
            lateinit var listener: Emitter.Listener
            listener = Emitter.Listener { args ->
                if (handled) return@Listener
                val json = args[0] as? JSONObject ?: return@Listener
                // Responses carrying another sampleId are ignored, so concurrent syncs with
                // distinct ids can share the one event name.
                if (json.optString("sampleId") != sampleId) return@Listener
                handled = true
                s.off("clock_sync_response", listener)
                // t1 and t2 are read with getLong, which throws if either is missing.
                cont.resume(Pair(json.getLong("t1"), json.getLong("t2")))
            }
            s.on("clock_sync_response", listener)
            val req = JSONObject().apply {
                put("sampleId", sampleId)
                put("t0", t0)
            }
            s.emit("clock_sync_request", req)
            // A daemon timer with its own thread per request, named after the sampleId, so it does
            // not keep the process alive.
            val timeoutTimer = Timer("sync_timeout_$sampleId", true)
            timeoutTimer.schedule(object : TimerTask() {
                override fun run() {
                    if (!handled) {
                        handled = true
                        s.off("clock_sync_response", listener)
                        cont.resume(null)
                    }
                }
            }, timeoutMs)
            // On coroutine cancellation the listener is removed and the pending timeout is
            // cancelled.
            cont.invokeOnCancellation {
                s.off("clock_sync_response", listener)
                timeoutTimer.cancel()
            }
        }
    }

    fun sendStartRun(tStartServer: Long) {
        val json = JSONObject().apply { put("tStartServer", tStartServer) }
        socket?.emit("start_run", json)
    }

    // The photo key is left out entirely when photoJpeg is null.
    fun sendCrossingDetected(elapsedMs: Double, photoJpeg: String?) {
        val json = JSONObject().apply {
            put("elapsedMs", elapsedMs)
            photoJpeg?.let { put("photoJpeg", it) }
        }
        socket?.emit("crossing_detected", json)
    }

    fun sendFinishRun() {
        socket?.emit("finish_run")
    }

    fun sendResetRun() {
        socket?.emit("reset_run")
    }

    // Only connect's EVENT_CONNECT handler reads these values, so passing null for the session id
    // or role stops the automatic rejoin.
    fun setSessionInfo(sessionId: String?, role: String?, deviceId: String? = null) {
        mySessionId = sessionId
        myRole = role
        myDeviceId = deviceId
    }
}
