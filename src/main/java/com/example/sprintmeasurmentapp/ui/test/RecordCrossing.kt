/*
 * Appends one crossing record to a list held in Compose state.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

private fun recordCrossing(
    crossingId: Long,
    crossSec: Double,
    splitSec: Double,
    marked: Bitmap,
    crossings: MutableState<List<CrossingRecord>>
) {
    // Assigning a new list, rather than mutating it, gives the state a changed value that readers
    // see.
    crossings.value = crossings.value + CrossingRecord(
        crossingId,
        crossSec,
        splitSec,
        marked
    )
}
