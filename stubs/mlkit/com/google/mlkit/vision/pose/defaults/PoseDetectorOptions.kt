// Stand-in for ML Kit's default pose detector options (see PoseDetection.kt).
package com.google.mlkit.vision.pose.defaults

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

class PoseDetectorOptions private constructor(mode: Int) : PoseDetectorOptionsBase(mode) {
    class Builder {
        private var mode = STREAM_MODE
        fun setDetectorMode(mode: Int) = apply { this.mode = mode }
        fun build() = PoseDetectorOptions(mode)
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
