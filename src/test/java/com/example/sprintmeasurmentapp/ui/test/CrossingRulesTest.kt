/*
 * Tests two rules by their outputs alone: CrossingDetector.onFrame gives null for a frame that
 * adds no crossing and otherwise the crossing time, interpolated between frames in the stamps'
 * nanosecond units, and isAcceptableDetection turns down a pose too short to be a runner.
 */
package com.example.sprintmeasurmentapp.ui.test

import com.example.sprintmeasurmentapp.data.pose.NormalizedLandmark2D
import com.example.sprintmeasurmentapp.data.pose.NormalizedPose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class CrossingRulesTest {
    private val ms = 1_000_000L

    @Test
    fun jitterInsideTheBandAndRecrossingsWithinASecondDoNotCount() {
        val d = CrossingDetector()
        assertNull(d.onFrame(0.45f, 0.45f, 0))
        assertNull(d.onFrame(0.51f, 0.51f, 100 * ms)) // past the line but inside the band
        assertNull(d.onFrame(0.45f, 0.45f, 200 * ms))
        // 0.5 lies halfway from 0.45 to 0.55, so the expected time is halfway from 200 to 300 ms,
        // to within 1 µs.
        assertEquals(250.0 * ms, d.onFrame(0.55f, 0.55f, 300 * ms)!!.toDouble(), 1000.0)
        assertNull(d.onFrame(0.45f, 0.45f, 400 * ms)) // back within 1 s of the crossing
        assertNull(d.onFrame(0.55f, 0.55f, 1300 * ms)) // interpolated to 850 ms: still within 1 s
        // Halfway from 1300 to 1400 ms gives 1350, which is 1100 ms after the counted crossing at
        // 250, so it counts.
        assertEquals(1350.0 * ms, d.onFrame(0.45f, 0.45f, 1400 * ms)!!.toDouble(), 1000.0)
    }

    @Test
    fun aFigureUnderFortyPercentOfTheHeightIsNoRunner() {
        // The two landmarks span 0.65 − 0.3 = 0.35 of the height, under 0.4.
        assertFalse(isAcceptableDetection(NormalizedPose(listOf(NormalizedLandmark2D(0.5f, 0.3f), NormalizedLandmark2D(0.5f, 0.65f)))))
    }
}
