/*
 * Shows a full-screen settings page where the user picks a camera mode, a start mode and, for
 * sound-triggered starts, a loudness threshold. Each value is read from AppSettings when its
 * section first composes and is held in Compose state. Every tap or slider move writes to
 * AppSettings at once and updates that state, so the page recomposes with the new choice. Nothing
 * is saved on leaving, and the back button only calls onNavigateBack. Both option lists are built
 * from enum entries, so their rows follow the enums' declaration order.
 */
package com.example.sprintmeasurmentapp.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sprintmeasurmentapp.data.settings.AppSettings
import com.example.sprintmeasurmentapp.data.settings.CameraMode
import com.example.sprintmeasurmentapp.data.settings.StartMode

@Composable
fun SettingsScreen(
    onNavigateBack: () -> Unit
) {
    // The composition's context is the handle that every AppSettings read and write on this screen
    // goes through.
    val context = LocalContext.current

    // remember reads the stored mode only on first composition, so a change made elsewhere while
    // this screen stays composed is not picked up; taps keep this state in step with what is
    // stored.
    var cameraMode by remember { mutableStateOf(AppSettings.getCameraMode(context)) }
    var startMode by remember { mutableStateOf(AppSettings.getStartMode(context)) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F0F0F))
            .padding(24.dp)
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Leaving needs no save step, because each choice below is written to AppSettings as
            // soon as it is made.
            TextButton(onClick = onNavigateBack) {
                Text("\u2190 KEMBALI", color = RecordRed, fontSize = 18.sp)
            }
            // The weighted spacer takes all free width in the row, which pushes the title to the
            // far end opposite the back button.
            Spacer(Modifier.weight(1f))
            Text(
                "Settings",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(24.dp))

        // weight(1f) gives the scrolling list only the height that is left, which keeps the footer
        // note pinned at the bottom instead of scrolling away with long content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // ── Camera Mode ────────────────────────────────
            Text(
                "Camera Mode",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(8.dp))
            // A row is drawn for every CameraMode constant, so adding a constant adds a row with
            // no change here.
            CameraMode.entries.forEach { mode ->
                val selected = mode == cameraMode
                // The highlight comes from comparing each row's mode with cameraMode, so after a
                // tap the old row loses its highlight and the new one gains it in the same
                // recomposition.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable {
                            // The local state is set together with the write below, so the
                            // highlight moves without reading the setting back; tapping the row
                            // that is already selected still writes again.
                            cameraMode = mode
                            AppSettings.setCameraMode(context, mode)
                        },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) Color(0xFF1B5E20) else Color(0xFF1A1A1A)
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                mode.label,
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                        // The marker glyph and the bold label both depend on the same selected
                        // flag, so the two always agree.
                        if (selected) {
                            Text("\u2713", color = Color(0xFF4CAF50), fontSize = 18.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(32.dp))

            // ── Start Mode ─────────────────────────────────
            Text(
                "Start Mode",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(8.dp))
            // This loop builds the start-mode rows the same way as the camera-mode loop, adding a
            // description line under each label.
            StartMode.entries.forEach { mode ->
                val selected = mode == startMode
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable {
                            // As with the camera mode, the state is updated and the setting stored
                            // on every tap, including a tap on the current mode.
                            startMode = mode
                            AppSettings.setStartMode(context, mode)
                        },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selected) Color(0xFF1B5E20) else Color(0xFF1A1A1A)
                ) {
                    Row(
                        modifier = Modifier.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                mode.label,
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                            // The when is used as a value and lists every StartMode constant, so a
                            // new constant will not compile until it gets its own description
                            // here.
                            val description = when (mode) {
                                StartMode.COUNTDOWN ->
                                    "Press START, then the 3-beep countdown starts the clock"
                                StartMode.BUTTON ->
                                    "Press START — clock starts instantly with a 1s start signal"
                                StartMode.LINE_CROSS ->
                                    "Press START, the clock begins when the runner crosses the finish line"
                                StartMode.SOUND_DETECT ->
                                    "Press START, the clock begins when a loud sound (e.g. gunshot) is detected"
                            }
                            Text(
                                description,
                                color = Color.White.copy(alpha = 0.4f),
                                fontSize = 11.sp
                            )
                        }
                        if (selected) {
                            Text("\u2713", color = Color(0xFF4CAF50), fontSize = 18.sp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // The threshold controls appear only for SOUND_DETECT; picking another mode removes
            // them from composition.
            if (startMode == StartMode.SOUND_DETECT) {
                // Since this remember sits inside the if, its state is dropped when another mode
                // is picked. Switching back to SOUND_DETECT reads the stored threshold again.
                val soundThreshold = remember { mutableFloatStateOf(AppSettings.getSoundThreshold(context)) }
                Spacer(Modifier.height(16.dp))
                Text(
                    "Sound Trigger Threshold",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(4.dp))
                // onValueChange fires on each step of a drag, so AppSettings.setSoundThreshold
                // runs many times during one gesture, and the last value is the one that stays.
                Slider(
                    value = soundThreshold.floatValue,
                    onValueChange = { newValue ->
                        soundThreshold.floatValue = newValue
                        AppSettings.setSoundThreshold(context, newValue)
                    },
                    valueRange = 0.05f..1f
                )
                // The fraction is shown as a whole percent that is cut off, not rounded: 0.375
                // gives 37, the range floor 0.05 gives 5, and 1 gives 100.
                Text(
                    "${(soundThreshold.floatValue * 100).toInt()}% of max — a louder sound is needed to start",
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 11.sp
                )
            }
        }

        // This note stays outside the scrolling column, so it is visible whatever the scroll
        // position.
        Text(
            "Changes apply on the next race.",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = Color.White.copy(alpha = 0.3f),
            fontSize = 11.sp
        )
    }
}

/** Accent red of the settings header, the same red as the record controls. */
val RecordRed = Color(0xFFE53935)
