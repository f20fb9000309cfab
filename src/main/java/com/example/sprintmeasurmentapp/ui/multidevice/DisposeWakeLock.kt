/*
 * On dispose, releases the wake lock only while it is held, so an already released lock is left
 * alone.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import android.os.PowerManager

import androidx.compose.runtime.DisposableEffectResult

internal class DisposeWakeLock(
    private val lock: PowerManager.WakeLock,
) : DisposableEffectResult {
    override fun dispose() { if (lock.isHeld) lock.release() }
}
