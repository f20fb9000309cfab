package com.example.sprintmeasurmentapp.ui.test

/** Default vertical line in normalized screen coordinates. */
const val FINISH_LINE_X: Float = 0.5f
/** Jitter band around the finish line; crossings are only recognized outside it. */
const val CROSSING_HYSTERESIS: Float = 0.02f

/**
 * Turns a stream of per-frame x positions into discrete finish-line crossing
 * timestamps.
 *
 *  - interpolates between the last unambiguous left/right positions so total time
 *    does not depend on which frame first crosses the line;
 *  - applies a hysteresis band around the line so jitter does not re-trigger;
 *  - holds the last unambiguous position through boundary frames (positions
 *    sitting inside the band are ambiguous and do not become the anchor);
 *  - debounces multiple crossings per run (no repeated triggering).
 */
class CrossingDetector(
    private val finishLineX: Float = FINISH_LINE_X,
    private val hysteresis: Float = CROSSING_HYSTERESIS,
    private val debounceNs: Long = 1_000_000_000L,
) {
    // Last unambiguous (outside the hysteresis band) x positions and their timestamps.
    private var prevLeftX: Float? = null
    private var prevLeftNs = 0L
    private var prevRightX: Float? = null
    private var prevRightNs = 0L
    /**
     * Long.MIN_VALUE means no crossing yet; it is checked explicitly so that foundNs -
     * lastCrossingNs cannot overflow.
     */
    private var lastCrossingNs = Long.MIN_VALUE
    /**
     * Feed one frame; returns the crossing timestamp if the line is crossed on this frame,
     * or null.
     */
    fun onFrame(leftX: Float?, rightX: Float?, frameNs: Long): Long? {
        // Crossings must be computed before the anchors below are updated, because they
        // interpolate from the previous anchor to this frame.
        val leftCross = interpolateCrossing(prevLeftX, prevLeftNs, leftX, frameNs)
        val rightCross = interpolateCrossing(prevRightX, prevRightNs, rightX, frameNs)
        // Either side may trigger, and the earlier of the two interpolated times wins.
        val foundNs = listOfNotNull(leftCross, rightCross).minOrNull()

        // A frame moves the anchor only when it is unambiguous, which also rejects
        // dropouts: a frame with no position can never serve as the interpolation
        // base, so the interval spans the dropout.
        if (leftX.isUnambiguous()) {
            prevLeftX = leftX
            prevLeftNs = frameNs
        }
        if (rightX.isUnambiguous()) {
            prevRightX = rightX
            prevRightNs = frameNs
        }

        if (foundNs == null) return null

        // Cooldown runs from the last accepted crossing; rejected crossings do not extend it.
        val inCooldown = lastCrossingNs != Long.MIN_VALUE && (foundNs - lastCrossingNs) < debounceNs
        if (inCooldown) return null

        lastCrossingNs = foundNs
        return foundNs
    }

    /**
     * Clears anchors and cooldown so the next run neither interpolates from nor is debounced by
     * the previous one.
     */
    fun reset() {
        prevLeftX = null; prevLeftNs = 0L
        prevRightX = null; prevRightNs = 0L
        lastCrossingNs = Long.MIN_VALUE
    }

    /**
     * Below line - hysteresis or at/above line + hysteresis; with the defaults, x in [0.48, 0.52)
     * is ambiguous.
     */
    private fun Float?.isUnambiguous(): Boolean =
        this != null && (this < finishLineX - hysteresis || this >= finishLineX + hysteresis)

    private fun interpolateCrossing(prevX: Float?, prevNs: Long, curX: Float?, curNs: Long): Long? {
        if (prevX == null || curX == null) return null
        val crossedForward = prevX < finishLineX - hysteresis && curX >= finishLineX + hysteresis
        val crossedBackward = prevX > finishLineX + hysteresis && curX <= finishLineX - hysteresis
        if (!crossedForward && !crossedBackward) return null

        // Linear interpolation between the two unambiguous anchors.
        val alpha = ((finishLineX - prevX) / (curX - prevX)).coerceIn(0f, 1f)
        val deltaNs = curNs - prevNs
        // Example: prev 0.45 at 0 ns and cur 0.55 at 100 ms give alpha 0.5, so the crossing is at
        // 50 ms.
        return prevNs + (deltaNs * alpha).toLong()
    }
}
