/*
 * Draws a scrollable overlay column that takes half of the available width. It shows an optional
 * large running clock, then one dark card for each crossing record, in list order. The caller owns
 * the expansion state. A tap on a card reports that record's id through onExpandChange, and the
 * card whose id equals expandedCrossingId shows its photo. The number on each row comes from the
 * record's position in the list, so the caller's ordering decides which crossing is shown as #1.
 */
package com.example.sprintmeasurmentapp.ui.test

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Running time and the list of finish-line crossings: number, total and split in seconds and the
 * device name where known. Tapping a row calls [onExpandChange] with its id; the expanded row
 * shows its photo-finish picture.
 */
@Composable
fun CrossingsPanel(
    elapsedMs: Long,
    showRunningTime: Boolean,
    crossings: List<CrossingRecord>,
    expandedCrossingId: Long,
    onExpandChange: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // statusBarsPadding keeps the clock clear of the status bar. verticalScroll lets a long list
    // scroll instead of being clipped at the bottom.
    Column(
        modifier = modifier
            .statusBarsPadding()
            .fillMaxWidth(0.5f)
            .padding(8.dp)
            .verticalScroll(rememberScrollState())
    ) {
        if (showRunningTime) {
            // Milliseconds become seconds with two decimals, so an elapsedMs of 12340 shows as
            // "12.34 s".
            Text(
                text = "%.2f s".format(elapsedMs / 1000.0),
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // index + 1 is the displayed number. The outer vertical padding sits outside the
        // background, which leaves a gap between cards. clickable comes after background, so the
        // whole card area reacts to a tap, and the inner 6 dp padding sits inside the tappable
        // area.
        crossings.forEachIndexed { index, record ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .background(Color(0xFF1A1A1A))
                    .clickable { onExpandChange(record.id) }
                    .padding(6.dp)
            ) {
                Row {
                    // The fixed 32 dp width keeps the totals lined up in one column from row to
                    // row.
                    Text("#${index + 1}", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, modifier = Modifier.width(32.dp))
                    Text("%.2f s".format(record.totalSec), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The split gets a leading plus, so a splitSec of 1.2 shows as "  +1.20 s".
                    Text("  +%.2f s".format(record.splitSec), color = Color(0xFF4CAF50), fontSize = 14.sp)
                }
                // When deviceName is null, the name line is left out.
                record.deviceName?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp) }
                // The photo is read into a local val so that the null check below smart-casts it
                // to non-null for asImageBitmap().
                val photo = record.photo
                // Only the expanded card shows a picture. An expanded card whose photo is null
                // shows nothing extra.
                if (record.id == expandedCrossingId && photo != null) {
                    Image(
                        bitmap = photo.asImageBitmap(),
                        contentDescription = "Crossing ${index + 1} photo-finish",
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                    )
                }
            }
        }
    }
}
