package com.example.sprintmeasurmentapp.ui.multidevice

import androidx.compose.runtime.Composable

@Composable
fun MultiDeviceScreen(
    mode: MultiDeviceMode,
    sessionId: String?,
    onNavigateSettings: () -> Unit,
    onLeave: () -> Unit,
) {
}
