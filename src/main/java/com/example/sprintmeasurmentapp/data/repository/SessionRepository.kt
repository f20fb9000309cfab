package com.example.sprintmeasurmentapp.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.example.sprintmeasurmentapp.SprintApp
import com.example.sprintmeasurmentapp.data.PhotoFinishCrossing
import com.example.sprintmeasurmentapp.data.PhotoFinishGallery
import com.example.sprintmeasurmentapp.data.model.RemoteCrossing
import com.example.sprintmeasurmentapp.data.model.SessionConfig
import com.example.sprintmeasurmentapp.data.model.SessionInfo
import com.example.sprintmeasurmentapp.data.model.SessionState
import com.example.sprintmeasurmentapp.data.socket.ClockSyncSample
import com.example.sprintmeasurmentapp.data.socket.SocketClient
import com.example.sprintmeasurmentapp.data.socket.SocketEvent
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Number of clock-sync samples per calibration. */
private const val SYNC_SAMPLES = 5

private const val TAG = "SessionRepo"

/**
 * NTP-style clock offset computed from the four exchange timestamps.
 */
fun computeClockOffsetMs(t0: Long, t1: Long, t2: Long, t3: Long): Double =
    ((t0 - t1) + (t3 - t2)) / 2.0

/**
 * Single source of truth for a live multi-device session.
 *
 * Observers read it via the read-only [session], [photos] and [events] flows.
 *
 * Responsibilities:
 *  - Hold the current session identity (sessionId, role, config) + latest device list
 *  - Run the NTP-style clock sync on the server timeline
 *  - Forward start_run / crossing_detected / finish_run / reset_run to the server
 *  - Receive countdown, race_started, crossing_added, run_finished, run_reset
 *  - Save the photos of a finished run to the Photo Finish gallery
 */
object SessionRepository {

    /**
     * Per-install UUID, persisted in shared preferences and handed to
     * [socketClient] as its install device id.
     */
    val deviceId: String = loadOrCreateInstallDeviceId()

    // ── Persisted session identity (survives process death) ───────────────────
    var lastSessionId: String? = null
    var lastRole: String? = null
    var lastDeviceId: String? = null
    var lastDeviceName: String? = null

    /** Returns true if [sessionId] is the current session and this device has an identity in it. */
    fun isInSession(sessionId: String): Boolean =
        _session.value?.sessionId == sessionId && _session.value?.myDeviceId != null

    /** Returns true if the current session state is RACING. */
    val isRacing: Boolean get() = _session.value?.state == SessionState.RACING

    private fun loadOrCreateInstallDeviceId(): String {
        return try {
            val prefs = SprintApp.instance
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val key = "installDeviceId"
            val existing = prefs.getString(key, null)
            // A blank stored value is treated as absent and replaced with a fresh UUID.
            if (!existing.isNullOrBlank()) existing
            else {
                val fresh = UUID.randomUUID().toString()
                prefs.edit().putString(key, fresh).apply()
                fresh
            }
        } catch (_: Exception) {
            // When preferences cannot be read, each process start gets a new id, and it is never
            // stored.
            UUID.randomUUID().toString()
        }
    }

    private const val PREFS = "session_repo"

    private fun loadPersistedIdentity() {
        try {
            val prefs = SprintApp.instance
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            lastSessionId = prefs.getString("sessionId", null)
            lastRole = prefs.getString("role", null)
            lastDeviceId = prefs.getString("deviceId", null)
            lastDeviceName = prefs.getString("deviceName", null)
        } catch (_: Exception) {}
    }

    private fun persistIdentity() {
        try {
            SprintApp.instance
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("sessionId", lastSessionId)
                .putString("role", lastRole)
                .putString("deviceId", lastDeviceId)
                .putString("deviceName", lastDeviceName)
                .apply()
        } catch (_: Exception) {}
    }

    init {
        loadPersistedIdentity()
    }

    // Socket client tagged with this install's device id; the sprint.serverUrl system property
    // points it at another server.
    private val socketClient: SocketClient =
        (System.getProperty("sprint.serverUrl")?.let { SocketClient(it) } ?: SocketClient()).also {
        // deviceId is declared above, so it is already set when this client is built.
        it.setInstallDeviceId(deviceId)
    }

    private val _session = MutableStateFlow<SessionInfo?>(null)
    val session: StateFlow<SessionInfo?> = _session.asStateFlow()

    /**
     * crossing id → Bitmap.  Filled when crossing_added carries a photo, cleared
     * when a run starts or is reset.
     */
    private val _photos = MutableStateFlow<Map<Long, Bitmap>>(emptyMap())
    val photos: StateFlow<Map<Long, Bitmap>> = _photos.asStateFlow()

    /**
     * The buffer lets tryEmit from socket callbacks succeed without suspending. When 16 events are
     * pending for a slow subscriber, tryEmit drops the event. With no subscriber the event is
     * lost, since nothing is replayed.
     */
    private val _events = MutableSharedFlow<RepoEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<RepoEvent> = _events.asSharedFlow()

    /**
     * SupervisorJob keeps a failing child, such as a sync burst, from cancelling the socket event
     * collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var clockSyncJob: Job? = null

    /**
     * Object members initialize top to bottom. This collector must stay below the flows and scope
     * that handleSocketEvent touches.
     */
    init {
        scope.launch {
            socketClient.events.collect { event -> handleSocketEvent(event) }
        }
    }

    // ── Connection lifecycle ─────────────────────────────────────────────────
    fun connect() {
        logEvent("connecting to server...")
        socketClient.connect()
    }

    /** Reconnect to the last known session under the install-level device id.
     *  Does nothing if no session or role is stored.  [handleSocketEvent] will
     *  populate [_session] once the server confirms the join. */
    fun reconnectToLastSession() {
        // Returns silently unless both a session id and a role are stored.
        val sid = lastSessionId ?: return
        val role = lastRole ?: return
        logEvent("reconnecting to session $sid as $role")
        // Connects only when needed, so an open connection is reused.
        if (!socketClient.isConnected()) socketClient.connect()
        socketClient.setSessionInfo(sid, role, deviceId)
        socketClient.rejoinSession(sid, role, deviceId)
    }

    /**
     * Re-joins a session and persists the identity (sessionId/role/deviceId).
     *
     * The join always uses the install-level [SessionRepository.deviceId].
     */
    fun rejoinSession(sessionId: String, role: String, deviceId: String?) {
        logEvent("rejoining session $sessionId as $role")
        val did = SessionRepository.deviceId
        // Stored before the join completes, so a restart in between can still reconnect.
        lastSessionId = sessionId
        lastRole = role
        lastDeviceId = did
        persistIdentity()
        if (!socketClient.isConnected()) socketClient.connect()
        socketClient.setSessionInfo(sessionId, role, did)
        socketClient.rejoinSession(sessionId, role, did)
    }

    fun disconnect() {
        logEvent("leaving session")
        socketClient.leaveSession()
        socketClient.disconnect()
        // Clears the live state only. The persisted identity is kept on purpose.
        _session.value = null
        _photos.value = emptyMap()
        socketClient.setSessionInfo(null, null)
        // The persisted identity (lastSessionId / lastRole / lastDeviceId /
        // lastDeviceName) is kept so the session can be re-entered later.
    }

    // ── Session management ───────────────────────────────────────────────────
    fun createSession(config: SessionConfig) {
        logEvent("creating session — dist=${config.distance}m")
        socketClient.createSession(config) { sessionId, error ->
            if (error != null) {
                logEvent("create session FAILED: $error")
                // tryEmit is used because this callback is not a suspend context.
                _events.tryEmit(RepoEvent.Error(error))
            } else {
                logEvent("session created — id=$sessionId")
            }
        }
    }

    fun joinSession(sessionId: String) {
        logEvent("joining session $sessionId")
        socketClient.joinSession(sessionId) { success, config, error ->
            if (!success || error != null) {
                logEvent("join session FAILED: $error")
                _events.tryEmit(RepoEvent.Error(error ?: "Failed to join session"))
            } else {
                logEvent("joined session — dist=${config?.distance}m")
            }
        }
    }

    // ── Clock sync (NTP-style) ───────────────────────────────────────────────
    /**
     * Runs a small burst of NTP-style probes and locks in the best-RTT offset.
     */
    fun startClockSync() {
        // A second call while a burst is still running is ignored, so probes from two bursts never
        // mix.
        if (clockSyncJob?.isActive == true) return
        clockSyncJob = scope.launch {
            logEvent("clock sync started — sending $SYNC_SAMPLES probes")
            val samples = mutableListOf<ClockSyncSample>()
            // Probes run one after another. With every probe timing out, a burst takes about 5 ×
            // (5 000 + 30) ms ≈ 25 s.
            repeat(SYNC_SAMPLES) { i ->
                val t0 = System.currentTimeMillis()
                val resp = socketClient.sendClockSyncRequestAsync(
                    "sync_$i", t0, timeoutMs = 5_000L
                )
                // A null response means the probe timed out. It adds no sample, and the burst
                // continues.
                resp?.let { (t1, t2) ->
                    val t3 = System.currentTimeMillis()
                    // Round trip minus the server's hold time. For example t0=1000, t1=1520,
                    // t2=1522, t3=1040 gives (1040−1000) − (1522−1520) = 38 ms.
                    val rtt = (t3 - t0) - (t2 - t1)
                    samples.add(ClockSyncSample(t0, t1, t2, t3))
                    logEvent("sync sample #$i — rtt=${rtt}ms")
                } ?: run { logEvent("sync probe #$i TIMEOUT") }
                // 30 ms between probes
                delay(30)
            }
            if (samples.isNotEmpty()) {
                // Only the lowest-RTT sample feeds the offset, since a shorter round trip leaves
                // less room for uneven network delay to skew it.
                val best = samples.minBy { (it.t3 - it.t0) - (it.t2 - it.t1) }
                val bestRtt = (best.t3 - best.t0) - (best.t2 - best.t1)
                val offset = computeClockOffsetMs(
                    best.t0, best.t1, best.t2, best.t3
                )
                // With no session held yet, copy on null stays null, so the offset is discarded
                // and clockSynced is not set.
                _session.value = _session.value?.copy(clockOffsetMs = offset, clockSynced = true)
                logEvent("clock sync done — offset=${offset}ms (device − server, rtt=${bestRtt}ms)")
            } else {
                logEvent("clock sync FAILED — no responses")
            }
        }
    }

    // ── Run-level operations ─────────────────────────────────────────────────
    fun startRun(tStartServer: Long) {
        logEvent("start_run — tStartServer=$tStartServer")
        socketClient.sendStartRun(tStartServer)
    }

    fun reportCrossing(elapsedMs: Double, photoJpeg: String?) {
        socketClient.sendCrossingDetected(elapsedMs, photoJpeg)
    }

    fun finishRun() {
        logEvent("finish_run")
        socketClient.sendFinishRun()
    }

    fun resetRun() {
        logEvent("reset_run")
        socketClient.sendResetRun()
    }

    // ── Event handler for incoming socket events ─────────────────────────────
    private suspend fun handleSocketEvent(event: SocketEvent) {
        when (event) {
            is SocketEvent.SessionJoined -> {
                logEvent("joined session ${event.sessionId} as ${event.deviceName} (${event.role})")
                // Remember the identity for reconnectToLastSession().
                lastSessionId = event.sessionId
                lastRole = event.role
                lastDeviceId = event.deviceId
                lastDeviceName = event.deviceName
                persistIdentity()
                socketClient.setSessionInfo(event.sessionId, event.role, event.deviceId)
                val prev = _session.value
                _session.value = SessionInfo(
                    sessionId    = event.sessionId,
                    config       = event.config,
                    runId        = event.runId,
                    myDeviceId   = event.deviceId,
                    myDeviceName = event.deviceName,
                    isCreator    = (event.role == "creator"),
                    devices      = event.devices,
                    state        = event.state,
                    tStartServer = event.tStartServer,
                    crossings    = event.crossings,
                    clockOffsetMs = prev?.clockOffsetMs ?: 0.0,
                    clockSynced   = prev?.clockSynced   ?: false,
                )
                // Start clock sync now that we know who we are
                if (_session.value?.clockSynced == false) startClockSync()
            }

            is SocketEvent.SessionUpdate -> {
                // Ignored while no session is held, because copy on null stays null.
                _session.value = _session.value?.copy(
                    devices = event.devices,
                    state   = event.state,
                )
            }

            is SocketEvent.CountdownSchedule -> {
                // emit suspends the collector when the buffer is full, so run events are delayed
                // rather than dropped.
                _events.emit(
                    RepoEvent.Countdown(
                        event.beep1At, event.beep2At, event.goAt, event.starterOffset
                    )
                )
            }

            is SocketEvent.RaceStartSignal -> {
                logEvent("run started — tStartServer=${event.tStartServer} runId=${event.runId}")
                _session.value = _session.value?.copy(
                    state         = SessionState.RACING,
                    tStartServer  = event.tStartServer,
                    runId         = event.runId,
                    crossings     = emptyList(),
                )
                // Cleared at race start so photos from the previous run are never saved with this
                // one.
                _photos.value = emptyMap()
                _events.emit(RepoEvent.RaceStarted(event.runId, event.tStartServer))
            }

            is SocketEvent.CrossingAdded -> {
                // Only crossings of the current run are added; the list stays sorted by elapsed time.
                _session.value?.let { s ->
                    if (s.runId == event.runId) {
                        // Keeps the list sorted by elapsed time. For example [1200, 1500] plus
                        // 1350 gives [1200, 1350, 1500].
                        val updated = (s.crossings + event.crossing)
                            .sortedBy { it.elapsedMs }
                        _session.value = s.copy(crossings = updated)

                        // Index the photo by crossing id.
                        decodePhoto(event.photoJpeg)?.let { bmp ->
                            _photos.value = _photos.value + (event.crossing.id to bmp)
                        }

                        Log.d(TAG, "crossing_added received — id=${event.crossing.id} runId=${event.runId} elapsed=${event.crossing.elapsedMs} from=${event.crossing.deviceName}")

                        _events.emit(RepoEvent.CrossingAdded(event.crossing))
                        Log.d(TAG, "RepoEvent.CrossingAdded emitted")
                    }
                }
            }

            is SocketEvent.RunFinished -> {
                logEvent("run finished")
                // Stays null when no session is held.
                _session.value = _session.value?.copy(state = SessionState.FINISHED)

                // ── Gallery: automatically save this run's photos ───────────
                val photoMap = _photos.value
                // The gallery is skipped when the run has no crossings or no photos at all. The
                // event's crossing list is used rather than the session's.
                if (event.crossings.isNotEmpty() && photoMap.isNotEmpty()) {
                    saveRunPhotosToGallery(event.crossings, photoMap)
                }

                _events.emit(RepoEvent.RunFinished(event.runId))
            }

            is SocketEvent.RunReset -> {
                logEvent("run reset → ready")
                _session.value = _session.value?.copy(
                    state        = SessionState.READY,
                    tStartServer = null,
                    crossings    = emptyList(),
                )
                _photos.value = emptyMap()
                _events.emit(RepoEvent.RunReset(event.runId))
            }

            is SocketEvent.Error -> {
                logEvent("ERROR: ${event.message}")
                _events.emit(RepoEvent.Error(event.message))
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────
    fun decodePhoto(photoJpeg: String?): Bitmap? {
        // Returns null for a null string, bad Base64, or bytes BitmapFactory cannot decode.
        if (photoJpeg == null) return null
        return try {
            val bytes = Base64.decode(photoJpeg, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    // ── Gallery integration ───────────────────────────────────────────────────

    /**
     * Saves all crossing photos from a completed run to the Photo Finish gallery.
     *
     * Called automatically in response to [SocketEvent.RunFinished].
     * Each photo is copied so the gallery owns its own bitmap.
     */
    fun saveRunPhotosToGallery(
        crossings : List<RemoteCrossing>,
        photos    : Map<Long, Bitmap>,
    ) {
        // An empty crossing list saves nothing.
        if (crossings.isEmpty()) return
        val context = SprintApp.instance

        // Entries are stored in elapsed-time order whatever order the input has.
        val entries = crossings
            .sortedBy { it.elapsedMs }
            .map { c ->
                val bmpSrc = photos[c.id]
                // A crossing without a photo gives a null bitmap. A null config falls back to
                // ARGB_8888, and the copy is mutable.
                val bmp    = bmpSrc?.copy((bmpSrc.config ?: Bitmap.Config.ARGB_8888), true)
                PhotoFinishCrossing(
                    c.elapsedMs,
                    c.deviceName,
                    null,
                    bmp,
                )
            }
        try {
            // Any failure here is swallowed without a log line, so a missing gallery entry leaves
            // no trace.
            PhotoFinishGallery.addRun(context, entries)
            logEvent("gallery saved — run with ${entries.size} crossing(s)")
        } catch (_: Exception) { /* gallery save is best-effort */ }
    }

    private fun logEvent(msg: String) {
        Log.d(TAG, msg)
    }
}
