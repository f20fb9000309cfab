/*
 * Closes whatever pose engine the state holds when this composable is disposed; a null value is
 * skipped.
 */
package com.example.sprintmeasurmentapp.ui.test

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import com.example.sprintmeasurmentapp.data.pose.PoseEngine

@Composable
private fun ClosePoseEngineOnDispose(poseEngineState: MutableState<PoseEngine?>) {
    DisposableEffect(poseEngineState) {
        onDispose {
            // The state is read at dispose time, so an engine stored after the effect began is
            // still closed.
            poseEngineState.value?.close()
        }
    }
}
