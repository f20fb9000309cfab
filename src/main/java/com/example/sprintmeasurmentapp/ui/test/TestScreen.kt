package com.example.sprintmeasurmentapp.ui.test

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.PowerManager
import android.os.SystemClock
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.sprintmeasurmentapp.data.model.SessionConfig
import com.example.sprintmeasurmentapp.data.pose.NormalizedLandmark2D
import com.example.sprintmeasurmentapp.data.pose.NormalizedPose
import com.example.sprintmeasurmentapp.data.pose.PoseEngine
import com.example.sprintmeasurmentapp.data.settings.AppSettings
import com.example.sprintmeasurmentapp.data.settings.StartMode
import com.example.sprintmeasurmentapp.ui.components.KeepScreenOn
import com.example.sprintmeasurmentapp.ui.components.TrackStartCountdown
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.milliseconds

// ---------------------------------------------------------------------
//   Kamera + lokální detekce polohy + automatická registrace okamžiku
//   průřezu cílem. Řízení startu podle nastaveného režimu.
// ---------------------------------------------------------------------

@Composable
fun TestScreen(
    onNavigateSettings: () -> Unit,
) {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Analýza snímků běží na vlastním vlákně, ne v hlavním.
    val bgExecutor = remember { Executors.newSingleThreadExecutor() }
    // Frame analysis stops when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { bgExecutor.shutdown() } }
    val screenScope = rememberCoroutineScope()
    // Tón startu / finiše.
    val toneEmitter = remember { ToneEmitter() }
    // Uvolní tónový výstup při odchodu z obrazovky.
    DisposableEffect(Unit) { onDispose { toneEmitter.release() } }

    // Obrazovka zůstává rozsvícená.
    KeepScreenOn()
    // Po dobu testu zamkni orientaci na portrait, při odchodu ji vrať.
    DisposableEffect(Unit) {
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        onDispose {
            activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    var hasCameraPermission by remember { mutableStateOf(false) }
    var hasAudioPermission by remember { mutableStateOf(false) }
    var cameraPermissionAnswered by remember { mutableStateOf(false) }

    // ---- časová osa ----
    var countdownPhase by remember { mutableIntStateOf(-1) }   // -1 klid, 0/1/2 odpočet
    var raceStarted by remember { mutableStateOf(false) }      // běh probíhá
    var waitingForStart by remember { mutableStateOf(false) }  // čeká na 1. průřez
    var soundArmed by remember { mutableStateOf(false) }       // poslech startovního zvuku
    var elapsedMs by remember { mutableLongStateOf(0L) }       // uplynulý čas běhu (ms)
    var tStartLocal by remember { mutableLongStateOf(0L) }     // okamžik startu (ms)
    var tStartNs by remember { mutableLongStateOf(0L) }        // okamžik startu (ns)
    var nextCrossingId by remember { mutableLongStateOf(0L) }
    var resultTime by remember { mutableStateOf<String?>(null) }
    // Soupis průřezů cílem (totalSec = čas od startu; splitSec = délka úseku
    // od minulého průřezu).
    var crossings by remember { mutableStateOf<List<CrossingRecord>>(emptyList()) }
    var lastCrossingSec by remember { mutableDoubleStateOf(0.0) }  // totalSec posledního průřezu
    var expandedCrossingId by remember { mutableLongStateOf(-1L) }  // id rozbaleného kola (-1 = žádné)
    // true = poslech byl vyžádán dřív, než existovalo oprávnění k mikrofonu ->
    // armuje se po návratu z permission launcheru.
    var pendingSoundArm by remember { mutableStateOf(false) }

    // ---- lokální skelet (do náhledu) ----
    var poseLandmarks by remember { mutableStateOf<List<NormalizedLandmark2D>>(emptyList()) }
    var poseError by remember { mutableStateOf<String?>(null) }
    var poseConfidence by remember { mutableFloatStateOf(0f) }
    // Until the first frame arrives, this gives the preview a 0.75 aspect ratio.
    var cameraImageSize by remember { mutableStateOf(Size(240, 320)) }  // rozměr snímku kamery

    val crossingDetector = remember { CrossingDetector() }

    // Měřiče snímkové frekvence (kamera + skelet).
    val cameraMeter = remember { FrameRateMeter() }
    val poseMeter = remember { FrameRateMeter() }

    // These settings are read again on every recomposition.
    val cameraMode = AppSettings.getCameraMode(context)
    val startMode = AppSettings.getStartMode(context)
    val config = SessionConfig(100f, 15f, 5f)

    // ---------- wake lock během odpočtu / běhu ----------
    DisposableEffect(countdownPhase >= 0 || raceStarted || waitingForStart || soundArmed) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SprintMeasurment:TestScreen")
        val active = countdownPhase >= 0 || raceStarted || waitingForStart || soundArmed
        if (active) wakeLock.acquire()
        onDispose { if (wakeLock.isHeld) wakeLock.release() }
    }

    // ---------- povolení ----------
    val requestCameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasCameraPermission = granted; cameraPermissionAnswered = true }

    // Permission launcher pro mikrofon (SOUND_DETECT).
    val requestAudioPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasAudioPermission = granted
        // Arming happens here only when the start button asked for it before the microphone
        // permission existed.
        if (granted && pendingSoundArm) {
            pendingSoundArm = false
            soundArmed = true
        }
    }

    // Camera and microphone permissions are both checked at entry and requested only when missing,
    // the microphone once the camera request is answered.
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

    // ---------- lokální skelet: pose engine ----------
    var poseEngine by remember { mutableStateOf<PoseEngine?>(null) }
    val poseModel = AppSettings.getPoseModel(context)

    /** Zaznamená průřez a spočítá mezičas. */
    fun recordCrossing(crossNs: Long, bitmap: Bitmap, rotationDegrees: Int) {
        // Frames stamped before the start clamp to zero instead of going negative. For example,
        // crossNs 12_345_000_000 with tStartNs 2_345_000_000 gives 10.0 s.
        val crossSec = (crossNs - tStartNs).coerceAtLeast(0L) / 1_000_000_000.0
        // The split is measured against the previous crossing, taken here and not from the list
        // that the render fills later, so the first crossing's split equals its total. Totals of
        // 5.2 s and then 11.0 s give a 5.8 s split.
        val splitSec = crossSec - lastCrossingSec
        lastCrossingSec = crossSec
        resultTime = "%.2f s".format(crossSec)
        // The id is taken here, synchronously, so ids follow crossing order even though records
        // are appended only after the background render; the list is kept in id order.
        val crossingId = nextCrossingId
        nextCrossingId = crossingId + 1
        val finishText = "FINISH: $resultTime"
        // Kopie snímku pro vykreslení na pozadí.
        val frameCopy = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        screenScope.launch(Dispatchers.Default) {
            val marked = PhotoFinishRenderer.render(frameCopy, rotationDegrees, finishText)
            withContext(Dispatchers.Main) {
                crossings = (crossings + CrossingRecord(crossingId, crossSec, splitSec, marked)).sortedBy { it.id }
            }
        }
    }

    fun onPoseResult(pose: NormalizedPose, bitmap: Bitmap) {
        poseMeter.tick()

        if (!isAcceptableDetection(pose)) return
        poseConfidence = pose.confidence
        poseLandmarks = pose.landmarks
        // Outside a race or gate wait, acceptable detections still update the confidence but are
        // never checked for crossings.
        if (!raceStarted && !waitingForStart) return
        // Snímky pořízené před startem se ignorují.
        if (pose.timestampNs > 0L && tStartNs > 0L && pose.timestampNs < tStartNs) return

        val frameNs = pose.timestampNs
        // A negative x is passed on as null, the same as a missing landmark.
        val leftX = pose.landmarks.getOrNull(11)?.x?.takeIf { it >= 0f }
        val rightX = pose.landmarks.getOrNull(12)?.x?.takeIf { it >= 0f }
        // A null result means this frame produced no crossing.
        val crossNs = crossingDetector.onFrame(leftX, rightX, frameNs) ?: return

        // LINE_CROSS: první průřez spouští časomíru.
        if (waitingForStart) {
            // In LINE_CROSS the first crossing only sets time zero. It records nothing and plays
            // no tone. The running display uses the wall clock, while split times use the
            // crossing's own frame timestamp.
            tStartNs = crossNs
            tStartLocal = System.currentTimeMillis()
            waitingForStart = false
            raceStarted = true
            poseEngine?.reset()
            return
        }

        // Every crossing after the start plays a short tone before it is recorded.
        toneEmitter.play(screenScope, 3500.0, 300)
        recordCrossing(crossNs, bitmap, pose.rotationDegrees)
    }

    LaunchedEffect(poseModel) {
        // A model change closes the previous engine before building the new one.
        poseEngine?.close()
        val engine = PoseEngine(
            model = poseModel,
            callbackExecutor = bgExecutor,
            onResult = { pose, bitmap -> onPoseResult(pose, bitmap) },
            onError = { e -> poseError = e }
        )
        // The engine is published only after initialize() finishes on IO. Until then, onFrame drops
        // frames.
        try {
            withContext(Dispatchers.IO) { engine.initialize() }
        } catch (e: CancellationException) {
            // Left or replaced before it was published, so nothing else would close it.
            engine.close()
            throw e
        }
        poseEngine = engine
    }
    // This closes whichever engine is current when the screen is left.
    DisposableEffect(Unit) { onDispose { poseEngine?.close() } }

    /** Okamžitý start časomíry. */
    fun startRaceNow(signalMs: Int = 1000) {
        tStartLocal = System.currentTimeMillis()
        // Split times are measured against this monotonic clock, while the wall-clock value above
        // drives the on-screen timer.
        tStartNs = SystemClock.elapsedRealtimeNanos()
        raceStarted = true
        poseEngine?.reset()
        toneEmitter.play(screenScope, 3500.0, signalMs)
    }

    /** Reset for next run. */
    fun resetForNextRun() {
        // Waiting, listening and countdown states are not cleared here. onStop covers the first
        // two.
        resultTime = null
        raceStarted = false
        elapsedMs = 0L
        poseLandmarks = emptyList()
        crossings = emptyList()
        lastCrossingSec = 0.0
        expandedCrossingId = -1L
        crossingDetector.reset()
        // With tStartNs back at 0, the pre-start frame filter is disabled until the next start
        // sets it again.
        tStartNs = 0L
        nextCrossingId = 0L
    }

    // Odpočet startu.
    LaunchedEffect(countdownPhase >= 0) {
        if (countdownPhase < 0) return@LaunchedEffect
        // The two delays use integer thirds of the preparation time, and the start follows the
        // third tone with no wait. With 6000 ms, the race starts about 4000 ms after the first
        // tone.
        val pTime = (config.preparationTime * 1000f).toLong()

        toneEmitter.play(this, 3500.0, 150)
        delay((pTime / 3).milliseconds)
        countdownPhase = 1
        toneEmitter.play(this, 3500.0, 150)
        delay((pTime / 3).milliseconds)

        countdownPhase = 2
        // The start tone outlives this effect, which the phase reset below cancels.
        toneEmitter.play(screenScope, 3500.0, 600)

        tStartLocal = System.currentTimeMillis()
        tStartNs = SystemClock.elapsedRealtimeNanos()
        raceStarted = true
        countdownPhase = -1
        poseEngine?.reset()
    }

    // Poslech startovního zvuku (SOUND_DETECT).
    StartSoundListener(
        soundArmed,
        { startRaceNow(signalMs = 200) },
        { soundArmed = false }
    )

    // Průběžný čas běhu.
    LaunchedEffect(raceStarted) {
        if (!raceStarted) return@LaunchedEffect
        // The loop ends on its own once raceStarted turns false. It refreshes about every 16 ms.
        while (raceStarted) {
            elapsedMs = System.currentTimeMillis() - tStartLocal
            delay(16.milliseconds)
        }
    }

    // Fáze řízení pro ovládací panel.
    val controlPhase = when {
        raceStarted -> ControlPhase.Racing
        countdownPhase >= 0 -> ControlPhase.Counting
        waitingForStart || soundArmed -> ControlPhase.Armed
        // elapsedMs keeps its last value after the loop stops, which is what keeps the Finished
        // phase shown.
        elapsedMs > 0 || crossings.isNotEmpty() -> ControlPhase.Finished
        else -> ControlPhase.Idle
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {

        // Panel průřezů (mezičasy).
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

        // Náhled kamery v poměru stran snímku, polovina šířky vpravo nahoře.
        val ratio = cameraImageSize.width.toFloat() / cameraImageSize.height.toFloat()
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .fillMaxWidth(0.5f)
                .aspectRatio(ratio)
                .background(Color(0xFF101010)),
            contentAlignment = Alignment.TopStart
        ) {
            if (hasCameraPermission) {
                CameraPreview(
                    cameraMode = cameraMode,
                    analyzerExecutor = bgExecutor,
                    onFrame = { imageProxy ->
                        cameraMeter.tick()
                        val engine = poseEngine
                        if (engine == null) {
                            // Frames arriving before the engine is ready are closed right away.
                            // CameraX delivers no further analysis frames until each ImageProxy is
                            // closed.
                            imageProxy.close()
                        } else {
                            val rotation = imageProxy.imageInfo.rotationDegrees
                            val portrait = (rotation == 90 || rotation == 270)
                            // At 90 or 270 degrees, width and height are swapped so the preview
                            // ratio matches the upright image. A 640x480 frame at 90 degrees
                            // becomes 480x640, a ratio of 0.75.
                            cameraImageSize = if (portrait) {
                                Size(imageProxy.height, imageProxy.width)
                            } else {
                                Size(imageProxy.width, imageProxy.height)
                            }
                            engine.processImageProxy(imageProxy)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Kresba skeletu přes náhled.
            PoseOverlay(
                landmarks = poseLandmarks,
                cameraImageSize = cameraImageSize,
                modifier = Modifier.fillMaxSize(),
                drawSkeleton = DRAW_POSE_SKELETON
            )

            // Odpočet (-1 = klid, 0/1/2 = fáze odpočtu).
            if (countdownPhase >= 0) {
                TrackStartCountdown(
                    countdownPhase = countdownPhase,
                    visible = true,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                )
            }

            // Čekání na první průřez (LINE_CROSS).
            if (waitingForStart) {
                ArmedBadge("WAIT FOR FIRST CROSSING\u2026", Modifier.align(Alignment.Center))
            }
            // Badge poslechu zvuku výstřelu (SOUND_DETECT).
            if (soundArmed) {
                ArmedBadge("LISTENING FOR START\u2026", Modifier.align(Alignment.Center))
            }
        }

        // Ovládací panel (lokální timer + tlačítka).
        ControlPanel(
            startMode = startMode,
            phase = controlPhase,
            onStart = {
                when (startMode) {
                    StartMode.COUNTDOWN -> countdownPhase = 0
                    StartMode.BUTTON -> startRaceNow()
                    StartMode.LINE_CROSS -> waitingForStart = true
                    StartMode.SOUND_DETECT -> {
                        // Without microphone permission, arming waits for the permission result
                        // instead of listening straight away.
                        if (hasAudioPermission) {
                            soundArmed = true
                        } else {
                            pendingSoundArm = true
                            requestAudioPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
            },
            onStop = { raceStarted = false },
            onCancel = { waitingForStart = false; soundArmed = false },
            onNextRun = { resetForNextRun() },
            onSettings = onNavigateSettings,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/** Lozenge označující, že probíhá čekání na start: gate / poslech. */
@Composable
internal fun ArmedBadge(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color.Black.copy(alpha = 0.7f)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = Color(0xFFFFD600),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
