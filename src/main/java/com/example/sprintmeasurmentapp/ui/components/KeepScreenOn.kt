/*
 * Sets the hosting view's keepScreenOn flag from enabled while this composable stays in the
 * composition.
 */
package com.example.sprintmeasurmentapp.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/**
 * Composableがコンポジションに存在する間、デバイスの画面消灯を防止する。
 * コンポジションから外れるとフラグを解除する。
 */
@Composable
fun KeepScreenOn(enabled: Boolean = true) {
    val view = LocalView.current
    // Keying on enabled re-runs the effect when it changes, and the old effect's onDispose clears
    // the flag before the new value is written.
    DisposableEffect(enabled) {
        view.keepScreenOn = enabled
        onDispose {
            view.keepScreenOn = false
        }
    }
}
