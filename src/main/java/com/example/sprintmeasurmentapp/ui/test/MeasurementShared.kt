/*
 * Holds the thresholds and helpers shared by the measurement screens. isAcceptableDetection
 * rejects a frame whose pose has low confidence, fewer than two visible landmarks or too small a
 * vertical span. findActivity recovers the Activity behind a possibly wrapped Context.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.example.sprintmeasurmentapp.data.pose.NormalizedPose

/**
 * Whether to draw the skeleton (limb lines + keypoint dots) for a detected pose.
 */
const val DRAW_POSE_SKELETON = false

/**
 * Minimum pose-detector confidence to accept a frame during measurement.
 */
const val MIN_POSE_CONFIDENCE = 0.8f
/** A real runner spans at least 40 % of the normalized vertical range. */
const val MIN_PERSON_HEIGHT_FRACTION = 0.4f

/**
 * Whether the detection is a plausible runner: confident enough, with at least
 * two visible landmarks spanning at least [MIN_PERSON_HEIGHT_FRACTION] vertically.
 */
fun isAcceptableDetection(pose: NormalizedPose): Boolean {
    // Confidence is checked first, so a weak pose never reaches the landmark scan. A confidence of
    // exactly 0.8 passes.
    if (pose.confidence < MIN_POSE_CONFIDENCE) return false
    // Negative y marks a landmark as not visible.
    val visibleY = pose.landmarks.mapNotNull { it.y.takeIf { y -> y >= 0f } }
    // A span needs two points; this also keeps max() and min() off an empty list.
    if (visibleY.size < 2) return false
    // Example: visible y from 0.2 to 0.7 spans 0.5 and passes.
    return (visibleY.max() - visibleY.min()) >= MIN_PERSON_HEIGHT_FRACTION
}

/** Walks the ContextWrapper chain to the hosting Activity, or returns null. */
fun Context.findActivity(): Activity? {
    var current: Context = this
    // The loop unwraps one ContextWrapper per step, so an Activity nested several wrappers deep is
    // still found.
    while (current !is Activity) {
        // A context that is neither an Activity nor a wrapper ends the search.
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    // The loop condition smart-casts current to Activity here.
    return current
}
