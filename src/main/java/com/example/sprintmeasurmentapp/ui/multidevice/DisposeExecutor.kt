/*
 * On dispose, shuts the executor down: tasks already submitted still run, but it accepts no new
 * ones.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

internal class DisposeExecutor(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() = executor.shutdown()
}
