/*
 * Counts tick calls and, once a window of at least one second has passed, stores ticks per second
 * in Compose state.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.os.SystemClock
import androidx.compose.runtime.mutableFloatStateOf

/** Counts processed frames and tracks a rolling frames-per-second figure. */
class FrameRateMeter {
    private var windowStartMs = 0L
    private var count = 0L
    private val fpsState = mutableFloatStateOf(0f)

    fun tick() {
        val now = SystemClock.uptimeMillis()
        if (windowStartMs == 0L) windowStartMs = now
        count++
        val elapsed = now - windowStartMs
        if (elapsed >= 1000) {
            // For example, 31 ticks over 1033 ms give about 30.0.
            fpsState.floatValue = count * 1000f / elapsed
            count = 0
            windowStartMs = now
        }
    }
}
