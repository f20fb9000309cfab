/*
 * Shows the photo-finish runs held by PhotoFinishGallery as a scrolling list of cards, and lets
 * the user expand a run, preview single crossings, delete one run or clear them all. GalleryScreen
 * reads the runs, starts one disk load when it first appears, and keeps two pieces of local state:
 * which runs are expanded and which crossing preview is open. It passes these to RunCard as plain
 * values with callbacks. RunCard draws one CrossingRow per crossing. Deletes and clears go to
 * PhotoFinishGallery and then reset both pieces of local state through collapseAll.
 */
package com.example.sprintmeasurmentapp.ui.gallery

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sprintmeasurmentapp.data.PhotoFinishCrossing
import com.example.sprintmeasurmentapp.data.PhotoFinishGallery
import com.example.sprintmeasurmentapp.data.PhotoFinishRun
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun GalleryScreen(
    onNavigateBack: () -> Unit,
    onNavigateHome: () -> Unit
) {
    val context = LocalContext.current
    // The screen recomposes whenever the gallery's runs value changes, including after a load, a
    // delete or a clear, so no manual refresh is needed.
    val runs by PhotoFinishGallery.runs.collectAsState()
    // A run's createdAtMs serves as its identity here, both for expansion and as the lazy-list key
    // below. remember keeps the set across recompositions.
    var expandedRunIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Holds crossingKey strings, each starting with "<createdAtMs>:". That prefix lets each run
    // find its own open preview among all runs' entries.
    var previewCrossingIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var showClearDialog by remember { mutableStateOf(false) }

    // Keying on Unit runs the load once, when the screen enters composition. The Dispatchers.IO
    // context keeps disk reads off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            PhotoFinishGallery.loadFromDiskIfNeeded(context)
        }
    }

    // Called after a delete or a clear so the expansion and preview sets don't keep ids of runs
    // that are no longer listed.
    fun collapseAll() {
        expandedRunIds = emptySet()
        previewCrossingIds = emptySet()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            color = Color(0xFF1A1A1A)
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Photo Finishes",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // Counts every run, whether or not it has crossings.
                Text(
                    text = "${runs.size} runs",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 14.sp
                )
                // Only offered when there is something to clear, so the dialog never reports "0
                // saved runs".
                if (runs.isNotEmpty()) {
                    Spacer(modifier = Modifier.width(12.dp))
                    TextButton(onClick = { showClearDialog = true }) {
                        Text("Clear all")
                    }
                }
            }
        }

        // The empty state takes the same weighted space as the list, so the bottom buttons stay at
        // the bottom.
        if (runs.isEmpty()) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No runs yet.\nFinish a race to see its photo-finishes here.",
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The createdAtMs key ties item state to the run rather than the position, so
                // inserting or deleting a run doesn't shift it. Run numbers count down from the
                // top: with 5 runs, index 0 shows "Run 5" and index 4 shows "Run 1".
                items(runs.size, key = { runs[it].createdAtMs }) { index ->
                    val run = runs[index]
                    val runNumber = runs.size - index
                    val isExpanded = run.createdAtMs in expandedRunIds

                    // The trailing colon in the prefix match stops one run's prefix from matching
                    // another's. For example, "17:" does not match a key for run 170, which starts
                    // "170:".
                    RunCard(
                        run = run,
                        runNumber = runNumber,
                        expanded = isExpanded,
                        previewCrossingId = previewCrossingIds
                            .firstOrNull { it.startsWith("${run.createdAtMs}:") },
                        onToggleExpand = {
                            expandedRunIds = if (isExpanded) {
                                // Collapsing leaves any open crossing preview in
                                // previewCrossingIds, so it shows again when the run is expanded.
                                expandedRunIds - run.createdAtMs
                            } else {
                                expandedRunIds + run.createdAtMs
                            }
                        },
                        onToggleCrossingPreview = { key ->
                            // Only one crossing preview per run is open at a time.
                            previewCrossingIds = if (key in previewCrossingIds) {
                                // Tapping the open crossing again closes its preview.
                                previewCrossingIds - key
                            } else {
                                // Previews in other runs stay open. For example, with
                                // {"A:1:x","B:2:y"}, tapping "A:3:z" gives {"B:2:y","A:3:z"}.
                                previewCrossingIds
                                    .filterNot { it.startsWith("${run.createdAtMs}:") }
                                    .toSet() + key
                            }
                        },
                        onDelete = {
                            PhotoFinishGallery.deleteRun(context, run)
                            collapseAll()
                        }
                    )
                }
            }
        }

        // Equal weights give Back and Home half the width each, less the 12dp gap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = onNavigateBack,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
            ) {
                Text("Back")
            }
            OutlinedButton(
                onClick = onNavigateHome,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
            ) {
                Text("Home")
            }
        }
    }

    // The count in the message is read from runs while the dialog is showing. Dismissing by
    // tapping outside or pressing Cancel only hides the dialog.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        PhotoFinishGallery.clear(context)
                        collapseAll()
                        showClearDialog = false
                    }
                ) {
                    Text("Delete all")
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Clear all runs?") },
            text = { Text("This will delete all ${runs.size} saved runs.") }
        )
    }
}

/**
 * Draws one run: a header with its number, time, crossing count and final time, then the final
 * photo, and, when expanded, a row for each crossing. Expansion and preview state come from the
 * caller, and every toggle is reported back through the callbacks.
 */
@Composable
private fun RunCard(
    run: PhotoFinishRun,
    runNumber: Int,
    expanded: Boolean,
    previewCrossingId: String?,
    onToggleExpand: () -> Unit,
    onToggleCrossingPreview: (String) -> Unit,
    onDelete: () -> Unit
) {
    // This is null when the run has no final crossing or that crossing has no bitmap. Either way,
    // the photo is skipped.
    val finalPhoto = run.finalCrossing?.bitmap
    val hasCrossings = run.crossings.isNotEmpty()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))
    ) {
        Column {
            // Tapping is turned off for runs without crossings, since there would be nothing to
            // expand.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = hasCrossings) { onToggleExpand() }
                    .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Run $runNumber",
                        color = Color.White.copy(alpha = 0.55f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = formatDateTime(run.createdAtMs),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    if (hasCrossings) {
                        // The arrow shows the expansion state: ▾ when open, ▸ when closed.
                        Text(
                            text = "${run.crossings.size} crossing(s)  ${if (expanded) "▾" else "▸"}",
                            color = Color.White.copy(alpha = 0.35f),
                            fontSize = 11.sp
                        )
                    }
                }

                if (hasCrossings) {
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = "FINAL",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 10.sp
                        )
                        // The !! relies on PhotoFinishRun having a finalCrossing whenever
                        // crossings is non-empty. If it doesn't, this throws.
                        Text(
                            text = formatElapsed(run.finalCrossing!!.elapsedMs),
                            color = Color(0xFF4CAF50),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                // Deletes at once, with no confirmation, unlike Clear all.
                IconButton(onClick = onDelete) {
                    Text("✕")
                }
            }

            // Tapping the photo also toggles expansion. The crossing list below still appears only
            // when the run has crossings.
            if (finalPhoto != null) {
                Image(
                    bitmap = finalPhoto.asImageBitmap(),
                    contentDescription = "Photo finish, run $runNumber",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .clickable { onToggleExpand() }
                )
            }

            // Both conditions are checked, so an expanded id for a run with no crossings draws
            // nothing extra.
            if (expanded && hasCrossings) {
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                run.crossings.forEachIndexed { idx, crossing ->
                    val isPreviewExpanded = previewCrossingId == crossingKey(run, crossing)
                    CrossingRow(
                        index = idx,
                        crossing = crossing,
                        previewVisible = isPreviewExpanded,
                        onTogglePreview = { onToggleCrossingPreview(crossingKey(run, crossing)) }
                    )
                }
            }

            // Gives the card bottom padding whether or not the photo or the crossing list is
            // shown.
            Spacer(Modifier.height(8.dp))
        }
    }
}

// Identifies a crossing within the gallery: run start time, elapsed time and device.
private fun crossingKey(run: PhotoFinishRun, crossing: PhotoFinishCrossing): String =
    "${run.createdAtMs}:${crossing.elapsedMs}:${crossing.deviceName}"

/**
 * Draws one crossing as a tappable row, with its position, elapsed time, device name and a preview
 * arrow. When previewVisible is set, it also shows the crossing's photo or a placeholder. The
 * whole column, preview included, toggles the preview when tapped.
 */
@Composable
private fun CrossingRow(
    index: Int,
    crossing: PhotoFinishCrossing,
    previewVisible: Boolean,
    onTogglePreview: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onTogglePreview() }
            .background(
                if (previewVisible) Color.White.copy(alpha = 0.06f) else Color.Transparent
            )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The index is zero-based, so the first crossing shows as "#1".
            Text(
                text = "#${index + 1}",
                modifier = Modifier.width(34.dp),
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
            // Fixed widths for the index and time keep the columns lined up from row to row.
            Text(
                text = formatElapsed(crossing.elapsedMs),
                modifier = Modifier.width(96.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace
            )
            // A blank device name is replaced by an equal-weight spacer, so the arrow stays at the
            // right edge.
            if (crossing.deviceName.isNotBlank()) {
                Text(
                    text = crossing.deviceName,
                    modifier = Modifier.weight(1f),
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 11.sp,
                    maxLines = 1
                )
            } else {
                Spacer(modifier = Modifier.weight(1f))
            }
            Text(
                text = if (previewVisible) "▲" else "▶",
                color = Color(0xFF4CAF50),
                fontSize = 13.sp
            )
        }

        // A crossing may have no bitmap. The placeholder text makes it clear the preview did open.
        if (previewVisible) {
            val bitmap = crossing.bitmap
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Crossing ${index + 1} photo-finish",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            } else {
                Text(
                    text = "No photo captured for this crossing",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color.White.copy(alpha = 0.3f),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Converts milliseconds to seconds with two decimals, for example 10234.0 becomes "10.23 s".
 * String.format uses the default locale, so some devices show a comma as the decimal separator.
 */
private fun formatElapsed(elapsedMs: Double): String = String.format("%.2f s", elapsedMs / 1000.0)

/**
 * Prints year-month-day, a middle dot, then 24-hour time with seconds, using the default time
 * zone. A new formatter is made on each call.
 */
private fun formatDateTime(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd · HH:mm:ss", Locale.getDefault()).format(Date(ms))
