/*
 * Immutable snapshot of one detected pose: its landmarks, a confidence score, timing, rotation and
 * the model that produced it.
 */
package com.example.sprintmeasurmentapp.data.pose

import com.example.sprintmeasurmentapp.data.settings.PoseModel

data class NormalizedPose(
    val landmarks: List<NormalizedLandmark2D>,
    val confidence: Float = 1.0f,
    val timestampNs: Long = 0L,
    val rotationDegrees: Int = 0,
    val systemTimeMs: Long = 0L,
    val model: PoseModel = PoseModel.MLKIT
)
