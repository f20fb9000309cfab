// Stand-in for CameraX (androidx.camera.core), which no registry here serves: the use cases, the
// camera and the ImageProxy that the app calls. Frames come from image files (see
// ProcessCameraProvider in androidx.camera.lifecycle); there is no camera device behind them.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executor

object AspectRatio {
    const val RATIO_4_3 = 0
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector(1)
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider) {
        this.provider = provider
    }

    /** Where the preview would draw; the stand-in camera never asks for a surface. */
    fun interface SurfaceProvider {
        fun onSurfaceRequested()
    }

    class Builder {
        /**
         * The selector is ignored here, whereas CameraX uses it to choose the preview resolution.
         */
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    @Volatile var analyzer: Analyzer? = null
        private set
    @Volatile var executor: Executor? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        /**
         * Strategy and format are ignored here: frames are always RGBA and all are fed one by one,
         * unlike CameraX's keep-only-latest, which drops frames.
         */
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}

class ImageInfo(val timestamp: Long, val rotationDegrees: Int)

/** One analysis frame: an upright RGBA bitmap with its capture time. */
class ImageProxy(private val bitmap: Bitmap, val imageInfo: ImageInfo, private val onClose: () -> Unit) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height
    val format: Int get() = PixelFormat.RGBA_8888
    /** No media image behind a file frame. */
    val image: Image? get() = null

    fun toBitmap(): Bitmap = bitmap

    fun close() = onClose()
}

class ZoomState(val minZoomRatio: Float, val maxZoomRatio: Float, val zoomRatio: Float)

class CameraInfo internal constructor() {
    internal val zoom = MutableLiveData(ZoomState(0.5f, 4f, 1f))
    val zoomState: LiveData<ZoomState> get() = zoom
}

class CameraControl internal constructor(private val info: CameraInfo) {
    /**
     * Out-of-range ratios are clamped here, whereas CameraX fails the returned future and leaves
     * the zoom unchanged.
     */
    fun setZoomRatio(ratio: Float) {
        val z = info.zoom.value!!
        info.zoom.postValue(ZoomState(z.minZoomRatio, z.maxZoomRatio, ratio.coerceIn(z.minZoomRatio, z.maxZoomRatio)))
    }
}

class Camera internal constructor() {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)
}
