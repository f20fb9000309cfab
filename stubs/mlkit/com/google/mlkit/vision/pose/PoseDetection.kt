// Stand-in for ML Kit pose detection (com.google.mlkit.vision.pose), which no registry here serves.
// It finds no body parts: it takes the bounding box of the frame's pixels that are darker than
// mid-grey (a dark figure on a light background) and gives ML Kit's 33 landmarks on the box's
// vertical centre line, spread evenly from its top to its bottom, in image pixels, each with
// likelihood 1. A frame with no dark pixel gives a pose with no landmarks.
package com.google.mlkit.vision.pose

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

abstract class PoseDetectorOptionsBase internal constructor(val detectorMode: Int)

class PoseLandmark(val position: PointF, val inFrameLikelihood: Float)

class Pose(val allPoseLandmarks: List<PoseLandmark>)

class PoseDetector internal constructor() {
    private val executor = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Pose> = Tasks.call(executor) { detect(upright(image)) }

    fun close() = executor.shutdown()

    private fun upright(image: InputImage): Bitmap {
        // Media-image and byte-buffer inputs fail the task here, while ML Kit accepts them.
        val bitmap = image.bitmapInternal ?: throw IllegalArgumentException("only bitmap input is supported")
        if (image.rotationDegrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun detect(bitmap: Bitmap): Pose {
        var left = Int.MAX_VALUE; var top = Int.MAX_VALUE; var right = -1; var bottom = -1
        val row = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (x in row.indices) {
                val c = row[x]
                val luma = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
                if (luma < 128) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }
        if (right < 0) return Pose(emptyList())
        val centreX = (left + right) / 2f
        val step = (bottom - top) / (LANDMARK_COUNT - 1).toFloat()
        return Pose(List(LANDMARK_COUNT) { i -> PoseLandmark(PointF(centreX, top + i * step), 1f) })
    }

    private companion object {
        const val LANDMARK_COUNT = 33
    }
}

object PoseDetection {
    /**
     * The options are ignored here, whereas ML Kit uses their detector mode to choose stream or
     * single-image detection.
     */
    fun getClient(options: PoseDetectorOptionsBase): PoseDetector = PoseDetector()
}
