/*
 * Starts a pose engine by calling its initialize method directly.
 */
package com.example.sprintmeasurmentapp.ui.test

import com.example.sprintmeasurmentapp.data.pose.PoseEngine

private fun initializePoseEngine(engine: PoseEngine) {
    engine.initialize()
}
