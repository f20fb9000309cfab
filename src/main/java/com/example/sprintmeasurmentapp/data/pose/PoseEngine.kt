/*
 * Runs ML Kit pose detection on CameraX frames, one frame at a time, and delivers each normalized
 * pose together with a bitmap of its frame. initialize() builds the stream-mode detector for the
 * chosen model, and it must run before frames arrive, or every frame is closed unprocessed.
 * processImageProxy drops frames while a detection is pending, using mlKitBusy. When a detection
 * completes, its listener runs on callbackExecutor, divides landmark positions by the
 * rotation-adjusted size, derives a confidence, and posts onResult to the main thread. close()
 * sets closed so later frames are released at once, then releases the detector.
 */
package com.example.sprintmeasurmentapp.data.pose

import android.graphics.Bitmap
import android.graphics.ImageFormat
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.example.sprintmeasurmentapp.SprintApp
import com.example.sprintmeasurmentapp.data.settings.PoseModel
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

class PoseEngine(
    private val model: PoseModel = PoseModel.MLKIT,
    private val callbackExecutor: Executor,
    private val onResult: (NormalizedPose, Bitmap) -> Unit,
    private val onError: (String) -> Unit
) {

    /**
     * Null until initialize() succeeds; while it is null, every frame is closed without detection.
     */
    private var mlKitDetector: PoseDetector? = null

    @Volatile private var closed = false
    /**
     * True while one detection is pending; frames that arrive meanwhile are closed and dropped
     * rather than queued.
     */
    @Volatile private var mlKitBusy = false
    private val latestFrameId = AtomicLong(0)

    /**
     * Results and detection errors are posted here, so onResult and onError run on the main thread
     * even though the listeners run on callbackExecutor.
     */
    private val mainExecutor: Executor by lazy { ContextCompat.getMainExecutor(SprintApp.instance) }

    fun initialize() {
        // Clears the flag set by close(), so frames are processed again once a new detector
        // exists.
        closed = false
        initMlKit()
    }

    /** Resets the frame counter and busy flag for a clean state. */
    fun reset() {
        latestFrameId.set(0)
        mlKitBusy = false
    }

    private fun initMlKit() {
        try {
            val options = when (model) {
                PoseModel.MLKIT -> PoseDetectorOptions.Builder()
                    .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                    .build()
                PoseModel.ACCURATE -> AccuratePoseDetectorOptions.Builder()
                    .setDetectorMode(AccuratePoseDetectorOptions.STREAM_MODE)
                    .build()
            }
            mlKitDetector = PoseDetection.getClient(options)
        } catch (e: Exception) {
            // Init errors are reported on the calling thread rather than through mainExecutor;
            // mlKitDetector keeps its previous value, which is null on the first init.
            onError("ML Kit init: ${e.message}")
        }
    }

    /**
     * Takes ownership of imageProxy: guaranteed to close it in ALL code paths.
     */
    fun processImageProxy(imageProxy: ImageProxy) {
        // After close(), the frame is released immediately and nothing is submitted to the
        // detector.
        if (closed) { imageProxy.close(); return }

        val mediaImage = imageProxy.image
        val detector = mlKitDetector
        if (detector != null && !mlKitBusy) {
            mlKitBusy = true
            val frameId = latestFrameId.incrementAndGet()
            val timestampNs = imageProxy.imageInfo.timestamp
            val rotationDeg = imageProxy.imageInfo.rotationDegrees
            
            // When the camera image is rotated 90 or 270, its logical width and height are swapped
            val isPortrait = rotationDeg == 90 || rotationDeg == 270
            // For example, a 640x480 buffer with rotation 90 gives imgWidth 480 and imgHeight 640,
            // which is the upright frame size that landmark positions are divided by.
            val imgWidth = if (isPortrait) imageProxy.height else imageProxy.width
            val imgHeight = if (isPortrait) imageProxy.width else imageProxy.height

            // Bitmap of the frame, handed to onResult with the pose
            val frameBitmap = imageProxy.toBitmap()

            // Input using MediaImage if the format is YUV_420_888, else fallback to Bitmap
            val inputImage = if (mediaImage != null && imageProxy.format == ImageFormat.YUV_420_888) {
                InputImage.fromMediaImage(mediaImage, rotationDeg)
            } else {
                InputImage.fromBitmap(frameBitmap, rotationDeg)
            }

            // The detector may still read the media image after process returns, so imageProxy is
            // closed only in the listeners or the catch below.
            try {
                detector.process(inputImage)
                    .addOnSuccessListener(callbackExecutor) { pose ->
                        mlKitBusy = false
                        // Closed before the stale check, so a dropped result still releases the
                        // camera buffer.
                        imageProxy.close()
                        // Drops this result if a newer frame id was issued while it was pending,
                        // for example after reset() set the counter to 0 and cleared the busy
                        // flag.
                        if (frameId != latestFrameId.get()) return@addOnSuccessListener 
                        
                        val rawLandmarks = pose.allPoseLandmarks
                        
                        // Normalize by the rotation-adjusted image size
                        val landmarks = rawLandmarks.map { lm ->
                            NormalizedLandmark2D(
                                lm.position.x / imgWidth,
                                lm.position.y / imgHeight
                            )
                        }

                        // ML Kit 33-point topology: 11=LEFT_SHOULDER, 12=RIGHT_SHOULDER
                        val confidence = if (rawLandmarks.size > 12) {
                            // For example, shoulder likelihoods of 0.9 and 0.7 give a confidence
                            // of 0.8; with no landmarks at all, the confidence is 0.
                            val lShoulder = rawLandmarks[11].inFrameLikelihood
                            val rShoulder = rawLandmarks[12].inFrameLikelihood
                            (lShoulder + rShoulder) / 2f
                        } else {
                            // Fallback to average likelihood if shoulder landmarks aren't available
                            if (rawLandmarks.isNotEmpty()) {
                                rawLandmarks.map { it.inFrameLikelihood }.average().toFloat()
                            } else {
                                0f
                            }
                        }

                        // Send the normalized pose coordinates along with the frame bitmap
                        val normalizedPose = NormalizedPose(
                            landmarks = landmarks,
                            confidence = confidence,
                            timestampNs = timestampNs,
                            rotationDegrees = rotationDeg,
                            systemTimeMs = System.currentTimeMillis(),
                            model = model
                        )

                        mainExecutor.execute {
                            onResult(normalizedPose, frameBitmap)
                        }
                    }
                    .addOnFailureListener(callbackExecutor) { e ->
                        mlKitBusy = false
                        imageProxy.close()
                        mainExecutor.execute { onError("ML Kit: ${e.message}") }
                    }
            } catch (e: Exception) {
                // Handles exceptions thrown synchronously by process, where neither listener runs,
                // so the busy flag and the frame must be released here.
                mlKitBusy = false
                imageProxy.close()
                mainExecutor.execute { onError("ML Kit: ${e.message}") }
            }
        } else {
            imageProxy.close() 
        }
    }

    fun close() {
        closeDetectors()
    }

    private fun closeDetectors() {
        // Set before the detector is closed, so later calls to processImageProxy return early
        // instead of submitting frames.
        closed = true
        try { mlKitDetector?.close() } catch (_: Exception) {}
    }
}
