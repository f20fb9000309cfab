/*
 * Runs one device's part of a shared sprint session. It shows the setup form until
 * SessionRepository has a session, then the live view with camera, crossings and controls. Camera
 * frames go on bgExecutor to PoseEngine, whose results feed a CrossingDetector. Each crossing
 * becomes an elapsed time on a frame clock shared through tStartNs, together with the retained
 * frame nearest the line, and is reported to the repository with a JPEG photo. The run starts by
 * countdown, button, first line crossing or start sound, and the session clock offset turns that
 * start into server time. Every device then adopts it through the event collector, which writes
 * the same state holders this screen reads.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.sprintmeasurmentapp.data.model.SessionConfig
import com.example.sprintmeasurmentapp.data.pose.NormalizedLandmark2D
import com.example.sprintmeasurmentapp.data.pose.NormalizedPose
import com.example.sprintmeasurmentapp.data.pose.PoseEngine
import com.example.sprintmeasurmentapp.data.repository.SessionRepository
import com.example.sprintmeasurmentapp.data.settings.AppSettings
import com.example.sprintmeasurmentapp.data.settings.StartMode
import com.example.sprintmeasurmentapp.ui.components.KeepScreenOn
import com.example.sprintmeasurmentapp.ui.components.TrackStartCountdown
import com.example.sprintmeasurmentapp.ui.test.ArmedBadge
import com.example.sprintmeasurmentapp.ui.test.CameraPreview
import com.example.sprintmeasurmentapp.ui.test.ControlPanel
import com.example.sprintmeasurmentapp.ui.test.ControlPhase
import com.example.sprintmeasurmentapp.ui.test.CrossingDetector
import com.example.sprintmeasurmentapp.ui.test.CrossingRecord
import com.example.sprintmeasurmentapp.ui.test.CrossingsPanel
import com.example.sprintmeasurmentapp.ui.test.DRAW_POSE_SKELETON
import com.example.sprintmeasurmentapp.ui.test.FINISH_LINE_X
import com.example.sprintmeasurmentapp.ui.test.PhotoFinishRenderer
import com.example.sprintmeasurmentapp.ui.test.PoseOverlay
import com.example.sprintmeasurmentapp.ui.test.ToneEmitter
import com.example.sprintmeasurmentapp.ui.test.findActivity
import com.example.sprintmeasurmentapp.ui.test.isAcceptableDetection
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.milliseconds

// ---------------------------------------------------------------------
//   Session of several devices: each one runs the camera and the local
//   pose detection, one starts the run on the session's clock, every
//   crossing goes to the server and all devices list all crossings.
// ---------------------------------------------------------------------

@Composable
fun MultiDeviceScreen(
    mode: MultiDeviceMode,
    sessionId: String?,
    onNavigateSettings: () -> Unit,
    onLeave: () -> Unit,
) {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    // Frame analysis runs on its own thread, not the main one.
    val bgExecutor = remember { Executors.newSingleThreadExecutor() }
    // The executor is created once per entry into composition and handed to DisposeExecutor when
    // the screen leaves.
    DisposableEffect(Unit) { DisposeExecutor(bgExecutor) }
    val screenScope = rememberCoroutineScope()
    // Start and crossing tones.
    val toneEmitter = remember { ToneEmitter() }
    DisposableEffect(Unit) { DisposeToneEmitter(toneEmitter) }

    // The screen stays on, in portrait, while shown.
    KeepScreenOn()
    // Portrait is requested while the screen is shown. DisposeActivityOrientation gets the
    // activity to undo it on exit; activity may be null when the context has no activity.
    DisposableEffect(Unit) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        DisposeActivityOrientation(activity)
    }

    // These flows come from the repository singleton, so they outlive this screen; leaving calls
    // disconnect explicitly.
    val session by SessionRepository.session.collectAsState()
    val photos by SessionRepository.photos.collectAsState()

    var hasCameraPermission by remember { mutableStateOf(false) }
    var hasAudioPermission by remember { mutableStateOf(false) }
    // Becomes true once the camera dialog returns, whether or not permission was granted. The
    // audio request below waits for it.
    var cameraPermissionAnswered by remember { mutableStateOf(false) }

    // ---- timeline; the holders are shared with RaceEventCollector and monitorSound ----
    val countdownJob = remember { mutableStateOf<Job?>(null) }
    // The state holders are kept as objects besides their delegates, so RaceEventCollector and
    // monitorSound can read and write the very values this screen recomposes on.
    val countdownPhaseState = remember { mutableIntStateOf(-1) }   // -1 idle, 0/1/2 countdown
    var countdownPhase by countdownPhaseState
    val raceStartedState = remember { mutableStateOf(false) }      // run in progress
    var raceStarted by raceStartedState
    val waitingForStartState = remember { mutableStateOf(false) }  // waits for the 1st crossing
    var waitingForStart by waitingForStartState
    val soundArmedState = remember { mutableStateOf(false) }       // listens for the start sound
    var soundArmed by soundArmedState
    val elapsedMsState = remember { mutableLongStateOf(0L) }       // running time (ms)
    var elapsedMs by elapsedMsState
    val statusMessageState = remember { mutableStateOf("") }       // last error from the server
    val statusMessage by statusMessageState
    var tStartLocal by remember { mutableLongStateOf(0L) }         // shared start, local ms
    var tStartNs by remember { mutableLongStateOf(0L) }            // shared start, frame clock ns
    // A value of -1 means no crossing row is expanded.
    var expandedCrossingId by remember { mutableLongStateOf(-1L) }
    // The analysed frame nearest the line since the last crossing, for the photo-finish.
    var retainedFrame by remember { mutableStateOf<RetainedAnalysisFrame?>(null) }
    // Set when the start sound was chosen before audio permission existed. The grant callback then
    // arms listening.
    var pendingSoundArm by remember { mutableStateOf(false) }

    var poseLandmarks by remember { mutableStateOf<List<NormalizedLandmark2D>>(emptyList()) }
    // A portrait 3:4 placeholder, used until the first analysed frame reports its real size.
    var cameraImageSize by remember { mutableStateOf(Size(240, 320)) }

    val crossingDetector = remember { CrossingDetector() }

    // These settings are read again on every recomposition.
    val cameraMode = AppSettings.getCameraMode(context)
    val startMode = AppSettings.getStartMode(context)

    // ---------- wake lock while armed or running ----------
    val raceActive = countdownPhase >= 0 || raceStarted || waitingForStart || soundArmed
    // Keyed on raceActive, so each change releases the old lock through DisposeWakeLock and
    // creates a new one, acquired only while active.
    DisposableEffect(raceActive) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SprintMeasurment:MultiDeviceScreen")
        if (raceActive) wakeLock.acquire()
        DisposeWakeLock(wakeLock)
    }

    // ---------- permissions ----------
    val requestCameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasCameraPermission = granted; cameraPermissionAnswered = true }

    val requestAudioPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasAudioPermission = granted
        // Arms only when the request came from the start button, not from the request made on
        // entry.
        if (granted && pendingSoundArm) {
            pendingSoundArm = false
            soundArmed = true
        }
    }

    // Asks for camera first, then audio, one dialog at a time.
    LaunchedEffect(Unit) {
        hasCameraPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasCameraPermission) {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
            // A second request while this one is pending would be reported denied unasked.
            snapshotFlow { cameraPermissionAnswered }.first { it }
        }

        hasAudioPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasAudioPermission) requestAudioPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    // ---------- pose engine ----------
    val poseEngineState = remember { mutableStateOf<PoseEngine?>(null) }
    var poseEngine by poseEngineState
    // Read on every recomposition; a changed model restarts the engine effect below.
    val poseModel = AppSettings.getPoseModel(context)

    // ---------- session clock ----------
    /** Sends the start: [startNs] on the frame clock, as server time (local time less the offset). */
    fun startRunAt(startNs: Long) {
        val offsetMs = SessionRepository.session.value?.clockOffsetMs ?: 0.0
        // Converts a frame-clock time into wall-clock ms by subtracting how long ago it was. With
        // the wall clock at 10000 ms and startNs taken 200 ms ago, startLocalMs is 9800; with an
        // offset of 30 ms, 9770 is sent.
        val startLocalMs = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - startNs) / 1_000_000
        SessionRepository.startRun((startLocalMs - offsetMs).roundToLong())
    }

    /** Starts this device's clock at the session's start, given in server time. */
    fun adoptRunStart(tStartServer: Long) {
        val offsetMs = SessionRepository.session.value?.clockOffsetMs ?: 0.0
        // The inverse of startRunAt. Server time plus the offset gives local wall time, and the
        // gap to now is then subtracted from the frame clock, so tStartNs is the start on the
        // clock that stamps pose frames.
        tStartLocal = tStartServer + offsetMs.roundToLong()
        tStartNs = SystemClock.elapsedRealtimeNanos() - (System.currentTimeMillis() - tStartLocal) * 1_000_000
        waitingForStart = false
        soundArmed = false
        raceStarted = true
        // The detector, the retained frame and the engine state are cleared, so nothing from
        // before the start can count as a crossing.
        crossingDetector.reset()
        retainedFrame = null
        poseEngine?.reset()
    }

    /** Renders the retained frame and reports the crossing with its photo to the session. */
    fun reportFrame(crossNs: Long, frame: RetainedAnalysisFrame) {
        // Elapsed time since the shared start; frames stamped before it clamp to zero.
        val crossMs = (crossNs - tStartNs).coerceAtLeast(0L) / 1_000_000.0
        // The background job gets its own immutable copy, so rendering does not depend on the
        // frame's bitmap after this call returns.
        val frameCopy = frame.bitmap.copy(frame.bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        screenScope.launch(Dispatchers.Default) {
            // The label shows seconds to two decimals; for crossMs 12345.6 it reads "FINISH: 12.35
            // s".
            val marked = PhotoFinishRenderer.render(frameCopy, frame.rotationDegrees, "FINISH: %.2f s".format(crossMs / 1000.0))
            val jpeg = ByteArrayOutputStream().also { marked.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            reportCrossing(crossMs, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
        }
    }

    // Called on bgExecutor for each engine result. The detection rules come from
    // isAcceptableDetection.
    fun onPoseResult(pose: NormalizedPose, bitmap: Bitmap) {
        if (!isAcceptableDetection(pose)) return
        // Landmarks are drawn even while idle; only the timing steps below need an armed or
        // running state.
        poseLandmarks = pose.landmarks
        if (!raceStarted && !waitingForStart) return
        // Frames taken before the start are ignored.
        if (pose.timestampNs > 0L && tStartNs > 0L && pose.timestampNs < tStartNs) return

        val frameNs = pose.timestampNs
        // Landmarks 11 and 12 give the two x positions the detector uses; a negative x counts as
        // missing.
        val leftX = pose.landmarks.getOrNull(11)?.x?.takeIf { it >= 0f }
        val rightX = pose.landmarks.getOrNull(12)?.x?.takeIf { it >= 0f }
        // Takes the mean of the x values present: for 0.4 and 0.6 it is 0.5, with one it is that
        // one, and with none there is no frame to retain.
        val shoulderX = listOfNotNull(leftX, rightX).takeIf { it.isNotEmpty() }?.average()?.toFloat()
        if (shoulderX != null) {
            val distance = abs(shoulderX - FINISH_LINE_X)
            val kept = retainedFrame
            // The comparison is <=, so a later frame at the same distance replaces the kept one.
            if (kept == null || distance <= kept.distanceToLine) {
                retainedFrame = RetainedAnalysisFrame(frameNs, bitmap, pose.rotationDegrees, distance)
            }
        }
        // No crossing on this frame ends here. Otherwise crossNs is the crossing time on the frame
        // clock as given by the detector.
        val crossNs = crossingDetector.onFrame(leftX, rightX, frameNs) ?: return
        // Without a retained frame, the current frame is the photo.
        val frame = retainedFrame ?: RetainedAnalysisFrame(frameNs, bitmap, pose.rotationDegrees, 0f)
        // Cleared so the next crossing picks its photo only from frames after this one.
        retainedFrame = null

        // LINE_CROSS: this device's first crossing is the start of the run.
        if (waitingForStart) {
            waitingForStart = false
            startRunAt(crossNs)
            return
        }
        reportFrame(crossNs, frame)
    }

    // Re-runs whenever the chosen pose model changes.
    LaunchedEffect(poseModel) {
        // A model change closes the previous engine before building the new one.
        poseEngine?.close()
        val engine = PoseEngine(
            model = poseModel,
            callbackExecutor = bgExecutor,
            onResult = { pose, bitmap -> onPoseResult(pose, bitmap) },
            onError = { e -> statusMessageState.value = e }
        )
        try {
            // Initialisation runs off the main thread; the engine is published only after it
            // finishes.
            withContext(Dispatchers.IO) { initializePoseEngine(engine) }
        } catch (e: CancellationException) {
            // Left or replaced before it was published, so nothing else would close it.
            engine.close()
            // The cancellation is rethrown so the effect still ends as cancelled.
            throw e
        }
        poseEngine = engine
    }
    // The holder is passed rather than its value, so disposal sees whichever engine was published
    // last.
    DisposableEffect(Unit) { DisposePoseEngine(poseEngineState) }

    // ---------- session: events, then create / join / rejoin ----------
    LaunchedEffect(Unit) {
        // Collects for as long as the screen is composed. The collector writes the shared holders
        // and calls adoptRunStart when a run start arrives.
        SessionRepository.events.collect(
            RaceEventCollector(
                toneEmitter, screenScope, countdownJob, raceStartedState, waitingForStartState,
                soundArmedState, countdownPhaseState, elapsedMsState, statusMessageState,
                adoptRunStart = { adoptRunStart(it) },
            )
        )
    }
    // Runs each time the screen enters composition. CREATE does nothing here because the setup
    // form's button creates the session.
    LaunchedEffect(Unit) {
        when (mode) {
            MultiDeviceMode.CREATE -> Unit
            // The isInSession check keeps a device already in this session from joining a second
            // time when the screen is entered again.
            MultiDeviceMode.JOIN -> if (sessionId != null && !SessionRepository.isInSession(sessionId)) {
                SessionRepository.connect()
                SessionRepository.joinSession(sessionId)
            }
            // When no earlier role is known, the device rejoins as "member"; the last device id
            // goes along as stored.
            MultiDeviceMode.REJOIN -> if (sessionId != null) {
                SessionRepository.rejoinSession(
                    sessionId, SessionRepository.lastRole ?: "member", SessionRepository.lastDeviceId
                )
            }
        }
    }

    // Countdown over the session's preparation time; the start follows the third tone.
    fun startCountdown() {
        // The preparation time comes from the session config in seconds, with 5 s when none is
        // set.
        val pTime = ((session?.config?.preparationTime ?: 5f) * 1000f).toLong()
        countdownJob.value = screenScope.launch {
            countdownPhase = 0
            toneEmitter.play(this, 3500.0, 150)
            // The tones are spaced by a third of the time each; for 6 s they fall at 0, 2 and 4 s.
            delay((pTime / 3).milliseconds)
            countdownPhase = 1
            toneEmitter.play(this, 3500.0, 150)
            delay((pTime / 3).milliseconds)
            countdownPhase = 2
            toneEmitter.play(this, 3500.0, 600)
            // The start is taken right after the third tone is started, on the same frame clock
            // the poses use.
            startRunAt(SystemClock.elapsedRealtimeNanos())
            countdownPhase = -1
        }
    }

    // Listening for the start sound (SOUND_DETECT).
    LaunchedEffect(soundArmed) {
        if (!soundArmed) return@LaunchedEffect
        // 44.1 kHz mono 16-bit PCM. A negative or zero minimum means the format cannot be
        // recorded, so arming is dropped.
        val minBuf = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) { soundArmed = false; return@LaunchedEffect }
        @Suppress("MissingPermission")
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, minBuf * 2
        )
        try {
            recorder.startRecording()
            // The blocking read loop runs on Default. A change of soundArmed cancels this effect,
            // which ends the loop and reaches the finally block.
            withContext(Dispatchers.Default) {
                monitorSound(
                    minBuf, recorder, AppSettings.getSoundThreshold(context), soundArmedState,
                    toneEmitter, screenScope
                ) { startNs -> startRunAt(startNs) }
            }
        } finally {
            // stop may throw if recording never began; release always follows, so the microphone
            // is freed on every path.
            try { recorder.stop() } catch (_: Exception) {}
            recorder.release()
        }
    }

    // Running time.
    LaunchedEffect(raceStarted) {
        if (!raceStarted) return@LaunchedEffect
        // Refreshes about every 16 ms from the shared local start, and stops once raceStarted
        // turns false.
        while (raceStarted) {
            elapsedMs = System.currentTimeMillis() - tStartLocal
            delay(16.milliseconds)
        }
    }

    // All devices' crossings, in time order; the split is to the crossing before.
    val remoteCrossings = session?.crossings.orEmpty()
    val crossings = remoteCrossings.mapIndexed { i, c ->
        val totalSec = c.elapsedMs / 1000.0
        // The split is measured to the previous crossing, and the first one's split is its total:
        // crossings at 12.0 s and 12.8 s give splits 12.0 and 0.8.
        val splitSec = totalSec - (remoteCrossings.getOrNull(i - 1)?.elapsedMs ?: 0.0) / 1000.0
        CrossingRecord(c.id, totalSec, splitSec, photos[c.id], c.deviceName)
    }

    // The order of the cases sets priority. Running beats counting, counting beats armed, and any
    // past time or crossing shows Finished.
    val controlPhase = when {
        raceStarted -> ControlPhase.Racing
        countdownPhase >= 0 -> ControlPhase.Counting
        waitingForStart || soundArmed -> ControlPhase.Armed
        elapsedMs > 0 || crossings.isNotEmpty() -> ControlPhase.Finished
        else -> ControlPhase.Idle
    }

    // Disconnects before navigating, so leaving from any state ends the session connection.
    val leave = {
        SessionRepository.disconnect()
        onLeave()
    }

    val current = session
    // Without a session only the setup form shows, so the camera and pose work wait until a
    // session is created or joined.
    if (current == null) {
        SessionSetup(mode, sessionId, statusMessage, leave)
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            CrossingsPanel(
                elapsedMs = elapsedMs,
                showRunningTime = raceStarted,
                crossings = crossings,
                expandedCrossingId = expandedCrossingId,
                onExpandChange = { id ->
                    expandedCrossingId = if (id == expandedCrossingId) -1L else id
                },
                modifier = Modifier.align(Alignment.TopStart)
            )

            // The session column fills the right half of the screen and scrolls, overlaying the
            // crossings list.
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .fillMaxWidth(0.5f)
                    .verticalScroll(rememberScrollState())
            ) {
                // Camera preview in the frame's aspect ratio.
                val ratio = cameraImageSize.width.toFloat() / cameraImageSize.height.toFloat()
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(ratio)
                        .background(Color(0xFF101010)),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (hasCameraPermission) {
                        CameraPreview(
                            cameraMode = cameraMode,
                            analyzerExecutor = bgExecutor,
                            onFrame = { imageProxy ->
                                val engine = poseEngine
                                if (engine == null) {
                                    // With no engine yet the frame is closed at once, since the
                                    // analyzer gets no new frame until the current one is closed.
                                    imageProxy.close()
                                } else {
                                    val rotation = imageProxy.imageInfo.rotationDegrees
                                    // The size is stored upright. A 640x480 frame rotated 90
                                    // degrees becomes 480x640, so the preview ratio and the
                                    // overlay match portrait.
                                    cameraImageSize = if (rotation == 90 || rotation == 270) {
                                        Size(imageProxy.height, imageProxy.width)
                                    } else {
                                        Size(imageProxy.width, imageProxy.height)
                                    }
                                    // The engine now owns the frame; its result comes back through
                                    // onPoseResult.
                                    engine.processImageProxy(imageProxy)
                                }
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    PoseOverlay(
                        landmarks = poseLandmarks,
                        cameraImageSize = cameraImageSize,
                        modifier = Modifier.fillMaxSize(),
                        drawSkeleton = DRAW_POSE_SKELETON
                    )
                    // The countdown and the badges are drawn over the preview, centred.
                    if (countdownPhase >= 0) {
                        TrackStartCountdown(
                            countdownPhase = countdownPhase,
                            visible = true,
                            modifier = Modifier.align(Alignment.Center).fillMaxWidth()
                        )
                    }
                    if (waitingForStart) {
                        ArmedBadge("WAIT FOR FIRST CROSSING\u2026", Modifier.align(Alignment.Center))
                    }
                    if (soundArmed) {
                        ArmedBadge("LISTENING FOR START\u2026", Modifier.align(Alignment.Center))
                    }
                }

                // Creator devices are marked in the list so every member can see who created the
                // session.
                SessionPanel(current.sessionId, current.myDeviceName, current.isCreator,
                    current.devices.map { it.name + if (it.isCreator) " (creator)" else "" },
                    current.clockSynced, statusMessage, leave)
            }
        }

        // Stop, next run and the start modes go to the repository, which sends them to every
        // device; cancel only clears this device's armed flags.
        ControlPanel(
            startMode = startMode,
            phase = controlPhase,
            onStart = {
                when (startMode) {
                    StartMode.COUNTDOWN -> startCountdown()
                    // The start is sent as soon as the 1 s tone begins.
                    StartMode.BUTTON -> {
                        toneEmitter.play(screenScope, 3500.0, 1000)
                        startRunAt(SystemClock.elapsedRealtimeNanos())
                    }
                    // Arms the line. onPoseResult then sends the start on the first crossing.
                    StartMode.LINE_CROSS -> waitingForStart = true
                    StartMode.SOUND_DETECT -> {
                        // Without permission, the arm waits for the dialog's answer through
                        // pendingSoundArm.
                        if (hasAudioPermission) {
                            soundArmed = true
                        } else {
                            pendingSoundArm = true
                            requestAudioPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
            },
            onStop = { SessionRepository.finishRun() },
            onCancel = { waitingForStart = false; soundArmed = false },
            onNextRun = { SessionRepository.resetRun() },
            onSettings = onNavigateSettings,
        )
    }
}

/** Before the session is there: the form for a new one, or the session being joined. */
@Composable
private fun SessionSetup(
    mode: MultiDeviceMode,
    sessionId: String?,
    statusMessage: String,
    onLeave: () -> Unit,
) {
    // The fields hold raw text, so partial input stays editable; it is parsed only when the
    // session is created.
    var distance by remember { mutableStateOf("100") }
    var estimatedTime by remember { mutableStateOf("15") }
    var preparationTime by remember { mutableStateOf("5") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(24.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // Only CREATE shows the form. Join and rejoin show a waiting line while the effect on the
        // parent screen connects.
        if (mode == MultiDeviceMode.CREATE) {
            Text("New Session", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            ConfigField("Distance (m)", distance) { distance = it }
            ConfigField("Estimated time (s)", estimatedTime) { estimatedTime = it }
            ConfigField("Preparation time (s)", preparationTime) { preparationTime = it }
            Spacer(Modifier.height(12.dp))
            // Connects first, then asks the server to create the session. Success shows up as a
            // non-null session, which replaces this form.
            Button(
                onClick = {
                    // An unreadable value falls back to its default.
                    val config = SessionConfig(
                        distance.toFloatOrNull() ?: 100f,
                        estimatedTime.toFloatOrNull() ?: 15f,
                        preparationTime.toFloatOrNull() ?: 5f,
                    )
                    SessionRepository.connect()
                    SessionRepository.createSession(config)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("CREATE SESSION") }
        } else {
            Text("Joining session $sessionId\u2026", fontSize = 18.sp)
        }
        if (statusMessage.isNotBlank()) Text(statusMessage, color = Color(0xFFE53935))
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) { Text("Leave") }
    }
}

@Composable
private fun ConfigField(label: String, value: String, onValueChange: (String) -> Unit) {
    // The decimal keyboard only hints at the input; any text is accepted and parsed later.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/** The session: its id as text and QR code, this device, the devices, the clock, the status. */
@Composable
private fun SessionPanel(
    sessionId: String,
    myDeviceName: String?,
    isCreator: Boolean,
    deviceNames: List<String>,
    clockSynced: Boolean,
    statusMessage: String,
    onLeave: () -> Unit,
) {
    // Another phone's "Scan QR Code to Join" reads this code.
    val qr = remember(sessionId) { BarcodeEncoder().encodeBitmap(sessionId, BarcodeFormat.QR_CODE, 300, 300) }
    // The QR code is remembered per session id, so it is encoded once and not on every
    // recomposition.
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        Text("SESSION", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        Text(sessionId, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Image(
            bitmap = qr.asImageBitmap(),
            contentDescription = "Session QR code",
            modifier = Modifier.size(140.dp)
        )
        Text(
            "This device: $myDeviceName \u00b7 ${if (isCreator) "creator" else "member"}",
            color = Color.White, fontSize = 13.sp
        )
        Spacer(Modifier.height(6.dp))
        Text("Devices", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        deviceNames.forEach { Text(it, color = Color.White, fontSize = 13.sp) }
        Spacer(Modifier.height(6.dp))
        Text(
            if (clockSynced) "Clock synced" else "Syncing clock\u2026",
            color = if (clockSynced) Color(0xFF4CAF50) else Color(0xFFFFD600), fontSize = 13.sp
        )
        if (statusMessage.isNotBlank()) Text(statusMessage, color = Color(0xFFE53935), fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        OutlinedButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) { Text("Leave") }
    }
}
