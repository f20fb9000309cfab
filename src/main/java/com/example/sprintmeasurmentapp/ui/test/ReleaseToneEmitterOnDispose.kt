/*
 * Releases the tone emitter when this composable is disposed or given a different emitter.
 */
package com.example.sprintmeasurmentapp.ui.test

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
private fun ReleaseToneEmitterOnDispose(toneEmitter: ToneEmitter) {
    DisposableEffect(toneEmitter) {
        onDispose { toneEmitter.release() }
    }
}
