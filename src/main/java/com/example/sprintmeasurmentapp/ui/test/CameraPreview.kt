/*
 * Shows the back camera's preview in Compose and passes low-resolution RGBA analysis frames to a
 * caller-supplied callback. The AndroidView factory creates the PreviewView and stores it in
 * remembered state. The DisposableEffect then waits for the process camera provider, builds a
 * Preview and an ImageAnalysis use case, and binds both to the current lifecycle on the main
 * executor. Frames reach onFrame on analyzerExecutor. In WIDE mode the zoom drops to its minimum
 * ratio after binding. Leaving composition, or changing the lifecycle owner or camera mode,
 * unbinds every use case before any rebinding.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.util.Size
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.sprintmeasurmentapp.data.settings.CameraMode
import java.util.concurrent.Executor

// Bevorzugt 4:3, faellt sonst automatisch auf das naechstpassende Seitenverhaeltnis zurueck.
private val cameraAspectRatioStrategy: AspectRatioStrategy =
    AspectRatioStrategy(
        AspectRatio.RATIO_4_3,
        AspectRatioStrategy.FALLBACK_RULE_AUTO,
    )

/**
 * Only the shared aspect strategy is set, so CameraX chooses the preview resolution within that
 * ratio.
 */
private val previewResolutionSelector: ResolutionSelector =
    ResolutionSelector.Builder().setAspectRatioStrategy(cameraAspectRatioStrategy).build()

// Analyse in niedriger Aufloesung (240x180 oder naechstgroessere/-kleinere).
private val analysisResolutionSelector: ResolutionSelector =
    ResolutionSelector.Builder()
        .setAspectRatioStrategy(cameraAspectRatioStrategy)
        .setResolutionStrategy(
            ResolutionStrategy(
                Size(240, 180),
                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
            ),
        )
        .build()

@Suppress("LongParameterList")
@Composable
fun CameraPreview(
    cameraMode: CameraMode,
    analyzerExecutor: Executor,
    onFrame: (ImageProxy) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Written by the factory below and read in the provider listener to attach the preview
    // surface.
    var previewView by remember { mutableStateOf<PreviewView?>(null) }

    AndroidView(
        factory = { ctx ->
            PreviewView(ctx)
                .apply {
                    // COMPATIBLE makes PreviewView render through a TextureView.
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    // FIT_CENTER shows the whole camera frame scaled into the view, letterboxed
                    // rather than cropped.
                    scaleType = PreviewView.ScaleType.FIT_CENTER
                    previewView = this
                }
        },
        modifier = modifier,
    )

    // Bindet Vorschau und Analyse an den Lifecycle; bei Wechsel von Lifecycle oder
    // Kameramodus wird neu gebunden, beim Verlassen werden alle Use Cases geloest.
    DisposableEffect(lifecycleOwner, cameraMode) {
        // The provider arrives as a future, and binding happens in its listener on the main
        // executor.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener(
            {
                // Does not block, because the listener runs only after the future has completed.
                val cameraProvider = cameraProviderFuture.get()

                val preview =
                    Preview
                        .Builder()
                        .setResolutionSelector(previewResolutionSelector)
                        .build()
                        .also { previewUseCase ->
                            previewView?.surfaceProvider?.let(previewUseCase::setSurfaceProvider)
                        }

                // KEEP_ONLY_LATEST drops frames while the analyzer is busy instead of queueing
                // them. RGBA_8888 delivers each frame as a single RGBA plane instead of YUV.
                val imageAnalyzer =
                    ImageAnalysis
                        .Builder()
                        .setResolutionSelector(analysisResolutionSelector)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .build()

                // Ownership of the ImageProxy passes to onFrame, which must close it, or CameraX
                // delivers no further frames.
                imageAnalyzer.setAnalyzer(analyzerExecutor) { imageProxy ->
                    onFrame(imageProxy)
                }

                try {
                    // Removes use cases bound by an earlier run of this effect, so the new preview
                    // and analyzer replace them.
                    cameraProvider.unbindAll()

                    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                    val camera =
                        cameraProvider.bindToLifecycle(
                            lifecycleOwner,
                            cameraSelector,
                            preview,
                            imageAnalyzer,
                        )
                    // Maximal Weitwinkel-Zoom (minimaler Zoomfaktor)
                    if (cameraMode == CameraMode.WIDE) {
                        // The zoom state can still be null right after binding, and then the zoom
                        // stays unchanged. For example, a reported minimum of 0.5 gives 0.5x,
                        // while 1.0 keeps normal zoom.
                        camera.cameraInfo.zoomState.value?.minZoomRatio?.let { minZoom ->
                            camera.cameraControl.setZoomRatio(minZoom)
                        }
                    }
                } catch (exc: Exception) {
                }
            },
            ContextCompat.getMainExecutor(context),
        )

        // Runs on leaving composition, and before the effect re-runs whenever lifecycleOwner or
        // cameraMode changes.
        onDispose {
            try {
                ProcessCameraProvider
                    .getInstance(context)
                    .get()
                    .unbindAll()
            } catch (exc: Exception) {
            }
        }
    }
}
