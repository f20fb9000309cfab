/*
 * On dispose, releases the tone emitter that was given at construction.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import androidx.compose.runtime.DisposableEffectResult

import com.example.sprintmeasurmentapp.ui.test.ToneEmitter

internal class DisposeToneEmitter(
    private val emitter: ToneEmitter,
) : DisposableEffectResult {
    override fun dispose() { emitter.release() }
}
