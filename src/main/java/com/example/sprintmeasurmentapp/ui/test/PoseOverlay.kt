/*
 * Draws a detected pose and a finish gate over a camera image inside a Compose canvas. The camera
 * frame is fitted into the canvas with one uniform scale and centred, and normalized landmark
 * coordinates are mapped into that fitted rectangle. Everything is clipped to that rectangle. The
 * skeleton is drawn only when drawSkeleton is true, while the red gate line is always drawn.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.util.Size
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import com.example.sprintmeasurmentapp.data.pose.NormalizedLandmark2D
import kotlin.math.min

/** Skeleton connections as pairs of landmark indices (body + arms + legs). */
private val CONNECTIONS = listOf(
    11 to 12,          // shoulders
    11 to 13, 13 to 15, // left arm
    12 to 14, 14 to 16, // right arm
    11 to 23, 12 to 24, // torso sides
    23 to 24,          // hips
    23 to 25, 25 to 27, // left leg
    24 to 26, 26 to 28, // right leg
)

@Composable
fun PoseOverlay(
    landmarks: List<NormalizedLandmark2D>,
    cameraImageSize: Size,
    modifier: Modifier = Modifier,
    drawSkeleton: Boolean = true,
) {
    Canvas(modifier = modifier) {
        val camW = cameraImageSize.width.toFloat()
        val camH = cameraImageSize.height.toFloat()

        // The smaller ratio keeps the whole frame visible. For example, a 1080x1920 canvas with a
        // 480x640 image gives min(2.25, 3.0) = 2.25, a displayed size of 1080x1440 and offsetY
        // 240. A zero or negative image size falls back to scale 1.
        val scale = if (camW > 0 && camH > 0) {
            min(size.width / camW, size.height / camH)
        } else {
            1f
        }

        val displayedW = camW * scale
        val displayedH = camH * scale
        val offsetX = (size.width - displayedW) / 2f
        val offsetY = (size.height - displayedH) / 2f

        // Returns null when the list has no landmark at this index, so a connection to a missing
        // point is skipped instead of throwing.
        fun Int.toScreen(): Offset? {
            val lm = landmarks.getOrNull(this) ?: return null
            return Offset(
                x = offsetX + lm.x * displayedW,
                y = offsetY + lm.y * displayedH,
            )
        }

        // Restrict drawing to the area covered by the scaled camera image
        clipRect(
            left = offsetX,
            top = offsetY,
            right = offsetX + displayedW,
            bottom = offsetY + displayedH,
            clipOp = ClipOp.Intersect
        ) {
            if (drawSkeleton) {
                for ((startIndex, endIndex) in CONNECTIONS) {
                    val pa = startIndex.toScreen() ?: continue
                    val pb = endIndex.toScreen() ?: continue
                    drawLine(
                        color = Color(0xFF00E676),
                        start = pa,
                        end = pb,
                        strokeWidth = 4f,
                    )
                }
                // Every landmark gets a dot, including ones not named in CONNECTIONS. The dots use
                // the same mapping as toScreen.
                for (lm in landmarks) {
                    drawCircle(
                        color = Color(0xFF00E676),
                        radius = 6f,
                        center = Offset(offsetX + lm.x * displayedW, offsetY + lm.y * displayedH),
                    )
                }
            }

            // Vertical gate line at the finish line, FINISH_LINE_X of the image width
            val gateX = offsetX + FINISH_LINE_X * displayedW
            // The gate is drawn outside the drawSkeleton check, so it shows even when the skeleton
            // is hidden.
            drawLine(
                color = Color.Red,
                start = Offset(gateX, offsetY),
                end = Offset(gateX, offsetY + displayedH),
                strokeWidth = 2f,
            )
        }
    }
}
