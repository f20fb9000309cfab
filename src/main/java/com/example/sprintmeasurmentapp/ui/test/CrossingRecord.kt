/*
 * Holds one crossing's total and split seconds, with an optional photo and device name.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.graphics.Bitmap

data class CrossingRecord(
    val id: Long,
    val totalSec: Double,
    val splitSec: Double,
    val photo: Bitmap?,
    val deviceName: String? = null,
)
