/*
 * Suspends until the given pose engine's initialization completes.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import com.example.sprintmeasurmentapp.data.pose.PoseEngine

internal suspend fun initializePoseEngine(engine: PoseEngine) {
    engine.initialize()
}
