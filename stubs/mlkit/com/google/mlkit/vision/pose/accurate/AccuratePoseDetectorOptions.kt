// Stand-in for ML Kit's accurate pose detector options (see PoseDetection.kt).
package com.google.mlkit.vision.pose.accurate

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

class AccuratePoseDetectorOptions private constructor(mode: Int) : PoseDetectorOptionsBase(mode) {
    class Builder {
        private var mode = STREAM_MODE
        fun setDetectorMode(mode: Int) = apply { this.mode = mode }
        fun build() = AccuratePoseDetectorOptions(mode)
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
