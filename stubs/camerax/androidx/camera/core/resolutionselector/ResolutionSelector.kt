// Stand-in for CameraX (androidx.camera.*), which no registry here serves: the resolution
// selector classes that the app builds. The stand-in camera delivers its frames at their own size.
package androidx.camera.core.resolutionselector

import android.util.Size

class AspectRatioStrategy(val preferredAspectRatio: Int, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_AUTO = 1
    }
}

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(
    val aspectRatioStrategy: AspectRatioStrategy?,
    val resolutionStrategy: ResolutionStrategy?,
) {
    class Builder {
        private var aspectRatioStrategy: AspectRatioStrategy? = null
        private var resolutionStrategy: ResolutionStrategy? = null

        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = apply { aspectRatioStrategy = strategy }
        fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { resolutionStrategy = strategy }
        fun build() = ResolutionSelector(aspectRatioStrategy, resolutionStrategy)
    }
}
