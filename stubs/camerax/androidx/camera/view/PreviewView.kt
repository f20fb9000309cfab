// Stand-in for CameraX's PreviewView (androidx.camera.view), which no registry here serves: a plain
// dark view, since the stand-in camera draws no preview.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }
    enum class ScaleType { FILL_CENTER, FIT_CENTER }

    /**
     * Neither mode changes what is drawn here, unlike CameraX's PreviewView.
     */
    var implementationMode = ImplementationMode.PERFORMANCE
    var scaleType = ScaleType.FILL_CENTER
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }

    init {
        setBackgroundColor(Color.DKGRAY)
    }
}
