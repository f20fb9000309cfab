/*
 * Shuts down the executor on disposal or when a different executor is passed; already-submitted
 * tasks still run.
 */
package com.example.sprintmeasurmentapp.ui.test

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import java.util.concurrent.ExecutorService

@Composable
private fun ShutdownExecutorOnDispose(executor: ExecutorService) {
    DisposableEffect(executor) {
        onDispose { executor.shutdown() }
    }
}
