/*
 * On dispose, closes whichever pose engine the state holds at that moment; a null value is
 * skipped.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.sprintmeasurmentapp.data.pose.PoseEngine

internal class DisposePoseEngine(
    private val poseEngine: MutableState<PoseEngine?>,
) : DisposableEffectResult {
    override fun dispose() { poseEngine.value?.close() }
}
