package com.example.sprintmeasurmentapp.ui.multidevice

import android.graphics.Bitmap

/**
 * Ein zurueckgehaltenes Analyse-Frame mit Zeitstempel, Bitmap, Drehung und Abstand zur Linie.
 */
internal class RetainedAnalysisFrame(
    val frameNs: Long,

    val bitmap: Bitmap,

    val rotationDegrees: Int,

    val distanceToLine: Float,
)
