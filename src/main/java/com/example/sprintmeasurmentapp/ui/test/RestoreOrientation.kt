/*
 * On disposal, clears any orientation the activity requested so the system chooses again; a null
 * activity is ignored.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
private fun RestoreOrientation(activity: Activity?) {
    DisposableEffect(activity) {
        onDispose {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
