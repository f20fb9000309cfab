/*
 * Releases the wake lock on disposal, or when a different lock instance is passed.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
private fun ReleaseWakeLockOnDispose(wakeLock: PowerManager.WakeLock) {
    DisposableEffect(wakeLock) {
        onDispose {
            // Releasing a lock that is not held throws, so it is checked first.
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }
}
