// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which no registry here
// serves. There is no camera: while an ImageAnalysis with an analyzer is bound, the image files of
// the folder named by the system property `sprint.cameraFrames` are its frames, in name order, one
// at a time. A frame goes out once SystemClock.elapsedRealtimeNanos() has passed the previous
// frame's stamp by 33 ms and the previous ImageProxy is closed; it is stamped with that time. With
// no folder set, no frames arrive.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.CountDownLatch

class ProcessCameraProvider private constructor() {

    private var feeds = listOf<Thread>()

    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val folder = System.getProperty(FRAMES_PROPERTY)
        if (folder != null) {
            feeds = feeds + useCases.filterIsInstance<ImageAnalysis>().map { analysis ->
                Thread({ feed(analysis, File(folder)) }, "camera-stand-in").apply { isDaemon = true; start() }
            }
        }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
        })
        return Camera()
    }

    @Synchronized
    fun unbindAll() {
        feeds.forEach { it.interrupt() }
        feeds = emptyList()
    }

    private fun feed(analysis: ImageAnalysis, folder: File) {
        val files = folder.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: return
        var lastStampNs = Long.MIN_VALUE
        try {
            for (file in files) {
                val bitmap = BitmapFactory.decodeFile(file.path)?.copy(Bitmap.Config.ARGB_8888, false) ?: continue
                var now = SystemClock.elapsedRealtimeNanos()
                while (lastStampNs != Long.MIN_VALUE && now - lastStampNs < FRAME_INTERVAL_NS) {
                    Thread.sleep(2)
                    now = SystemClock.elapsedRealtimeNanos()
                }
                lastStampNs = now
                val closed = CountDownLatch(1)
                val proxy = ImageProxy(bitmap, ImageInfo(now, 0)) { closed.countDown() }
                val analyzer = analysis.analyzer ?: return
                analysis.executor!!.execute { analyzer.analyze(proxy) }
                closed.await()
            }
        } catch (_: InterruptedException) {
            // unbound
        } catch (_: java.util.concurrent.RejectedExecutionException) {
            // the analyzer's executor was shut down
        }
    }

    companion object {
        const val FRAMES_PROPERTY = "sprint.cameraFrames"
        private const val FRAME_INTERVAL_NS = 33_000_000L
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
