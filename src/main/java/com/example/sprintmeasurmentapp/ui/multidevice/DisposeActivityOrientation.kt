/*
 * On dispose, hands screen orientation back to the system by resetting the activity's requested
 * orientation; a null activity is ignored.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult

internal class DisposeActivityOrientation(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() { activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
}
