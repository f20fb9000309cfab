/*
 * Home screen that sends the user to create, join, rejoin, solo test, history or settings through
 * the callbacks it is given. There are two ways to join. One scans a QR code: it checks the camera
 * permission, locks the screen to portrait and launches the scanner, and the orientation is
 * unlocked again when a result arrives. The other is a typed ID in a dialog. Both trim the ID
 * before calling onJoinSession. The rejoin button and its confirmation dialog depend on
 * SessionRepository.lastSessionId, which is read again on every recomposition. Dialog visibility
 * and the typed ID live in remembered state local to this composable.
 */
package com.example.sprintmeasurmentapp.ui

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.example.sprintmeasurmentapp.data.repository.SessionRepository
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

@Composable
fun HomeScreen(
    onCreateSession: () -> Unit,
    onJoinSession: (String) -> Unit,
    onRejoinSession: (String) -> Unit = {},
    onTestMode: () -> Unit,
    onGallery: () -> Unit,
    onSettings: () -> Unit = {}
) {
    // Both dialog flags start false, so no dialog is shown on first composition.
    var showJoinDialog by remember { mutableStateOf(false) }
    var showRejoinDialog by remember { mutableStateOf(false) }
    // The typed ID is never cleared when the dialog closes, so reopening the dialog shows the
    // previous text.
    var joinSessionId by remember { mutableStateOf("") }
    val lastSessionId = SessionRepository.lastSessionId
    val context = LocalContext.current
    // The Activity is needed to set requestedOrientation around the scan.
    val activity = context as Activity

    // Scanner result callback. It resets orientation to unspecified on every outcome, including
    // cancel, and the scan paths rely on this to undo their portrait lock.
    val scanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract()
    ) { result ->
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Null or blank contents are ignored, so nothing is joined. Otherwise the text is trimmed,
        // for example " abc12 " becomes "abc12", and then passed to onJoinSession.
        result.contents?.takeIf { it.isNotBlank() }?.let { onJoinSession(it.trim()) }
    }

    // Permission result callback. The scanner is launched only when the permission is granted. On
    // denial nothing happens and the orientation is left unchanged.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // These scan options repeat the ones in startScanner. A change to one path must be
            // copied to the other, or the two ways in will behave differently.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            scanLauncher.launch(ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("Point this device at the QR code on the creator's device")
                setBeepEnabled(false)
                setOrientationLocked(false)
            })
        }
    }

    // When the camera permission is already granted, the scanner launches at once. Otherwise the
    // permission is requested first, and the scan only starts from the permission callback.
    val startScanner = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            scanLauncher.launch(ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("Point this device at the QR code on the creator's device")
                setBeepEnabled(false)
                setOrientationLocked(false)
            })
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Time Measurement", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        // The rejoin button is hidden while no last session is known. Inside the block,
        // lastSessionId is smart-cast to non-null.
        if (lastSessionId != null) {
            OutlinedButton(
                onClick = { showRejoinDialog = true },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF9800))
            ) {
                Text("↩ Rejoin: $lastSessionId", fontSize = 14.sp)
            }
            Spacer(Modifier.height(8.dp))
        }

        OutlinedButton(
            onClick = onGallery,
            modifier = Modifier.fillMaxWidth().height(44.dp)
        ) {
            Text("Session History")
        }

        // This spacer and the one below share the leftover height equally. That keeps the middle
        // block centred between the header buttons and the footer links.
        Spacer(Modifier.weight(1f))

        Text(
            "One session, many devices — all measuring together",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(24.dp))

        Button(
            onClick = onCreateSession,
            modifier = Modifier.fillMaxWidth().height(56.dp)
        ) {
            Text("Create New Session", fontSize = 16.sp)
        }

        Spacer(Modifier.height(12.dp))

        Button(
            onClick = startScanner,
            modifier = Modifier.fillMaxWidth().height(56.dp)
        ) {
            Text("Scan QR Code to Join", fontSize = 16.sp)
        }

        Spacer(Modifier.height(12.dp))

        OutlinedButton(
            onClick = onTestMode,
            modifier = Modifier.fillMaxWidth().height(48.dp)
        ) {
            Text("Solo Test Mode", fontSize = 14.sp)
        }

        Spacer(Modifier.weight(1f))

        TextButton(onClick = { showJoinDialog = true }) {
            Text("Enter Session ID manually")
        }
        TextButton(onClick = onSettings) { Text("Settings") }
        // This version label is drawn at 30% opacity.
        Text(
            "v1.0",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
            fontSize = 10.sp
        )
    }

    // Rejoin dialog — requires "Rejoin X as Y?" confirmation
    if (showRejoinDialog && lastSessionId != null) {
        // The condition above checks lastSessionId again as well as the flag, because it is read
        // fresh on each recomposition and could become null while the flag is still true.
        Dialog(onDismissRequest = { showRejoinDialog = false }) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large
            ) {
                Column(modifier = Modifier.padding(24.dp)) {
                    Text("Rejoin Session", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // lastRole only affects the prompt text, and a null role is shown as "member".
                    val lastRole = SessionRepository.lastRole
                    Text(
                        "Rejoin session $lastSessionId as ${lastRole ?: "member"}?",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    // The dialog is closed before onRejoinSession is called with the ID shown in
                    // the prompt.
                    Button(
                        onClick = {
                            showRejoinDialog = false
                            onRejoinSession(lastSessionId)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF4CAF50)
                        )
                    ) {
                        Text("REJOIN", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    }
                    Spacer(Modifier.height(8.dp))
                    TextButton(
                        onClick = { showRejoinDialog = false },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("No, dismiss")
                    }
                }
            }
        }
    }

    // Manual join dialog
    if (showJoinDialog) {
        // Confirm does nothing on blank or whitespace-only input, so the dialog stays open. Cancel
        // and an outside dismiss both just hide it and keep the text.
        AlertDialog(
            onDismissRequest = { showJoinDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (joinSessionId.isNotBlank()) {
                            showJoinDialog = false
                            // The ID is trimmed the same way as a scanned code, so both join paths
                            // pass the same format.
                            onJoinSession(joinSessionId.trim())
                        }
                    }
                ) { Text("Join") }
            },
            dismissButton = {
                TextButton(onClick = { showJoinDialog = false }) { Text("Cancel") }
            },
            title = { Text("Join Session") },
            text = {
                Column {
                    Text("Enter the session ID from the creator's device:")
                    Spacer(Modifier.height(8.dp))
                    // KeyboardType.Ascii only picks the on-screen keyboard. onValueChange stores
                    // whatever text is entered without filtering it.
                    OutlinedTextField(
                        value = joinSessionId,
                        onValueChange = { joinSessionId = it },
                        label = { Text("Session ID") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                        singleLine = true
                    )
                }
            }
        )
    }
}
