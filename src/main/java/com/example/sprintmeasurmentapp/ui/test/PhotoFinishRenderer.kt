package com.example.sprintmeasurmentapp.ui.test

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface

/**
 * Builds the photo-finish image: upright capture plus a vertical finish-line marker.
 */
object PhotoFinishRenderer {

    /**
     * When a rotated copy is made, the receiver is recycled and must not be used afterwards.
     */
    private fun Bitmap.rotatedForDisplay(rotationDegrees: Int): Bitmap {
        // Zero rotation returns the receiver itself, not a copy.
        if (rotationDegrees == 0) return this
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        val rotated = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        // recycle the original if it was swapped out
        if (rotated !== this) {
            recycle()
        }
        return rotated
    }

    /** @param finishText text drawn centred near the top of the image, e.g. "FINISH" */
    fun render(
        source: Bitmap,
        rotationDegrees: Int,
        finishText: String,
    ): Bitmap {
        // One mutable software copy up front so the overlay below can be drawn.
        val upright = source.rotatedForDisplay(rotationDegrees)
        // Canvas needs a mutable bitmap; when copy returns a new one, the intermediate is
        // recycled, which is source itself at zero rotation.
        val marked = upright.copy(Bitmap.Config.ARGB_8888, true)
                .also { if (it !== upright) upright.recycle() }
        val canvas = Canvas(marked)

        // Driven by the detector reference line (FINISH_LINE_X), not a separate constant,
        // so the drawn line shows where the crossing was taken.

        // Draw finish line (Red) — dashed prominent line.
        val finishLineX = FINISH_LINE_X * marked.width
        val finishLinePaint = Paint().apply {
            color = Color.RED
            strokeWidth = 4f
            // Dashes are 20 px on and 10 px off.
            pathEffect = DashPathEffect(floatArrayOf(20f, 10f), 0f)
        }
        // Example: a 1080 px wide image puts the line at x = 540.
        canvas.drawLine(finishLineX, 0f, finishLineX, marked.height.toFloat(), finishLinePaint)

        // Text marker (Green).
        val textPaint = Paint().apply {
            color = Color.parseColor("#4CAF50")
            // Text scales with height; on a 1920 px high image it is 115.2 px.
            textSize = marked.height * 0.06f
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
        val textWidth = textPaint.measureText(finishText)
        // Centred horizontally, with the baseline at 8 % of height (153.6 px for 1920).
        canvas.drawText(
            finishText,
            (marked.width - textWidth) / 2f,
            marked.height * 0.08f,
            textPaint,
        )
        return marked
    }
}
