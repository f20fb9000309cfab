package com.example.sprintmeasurmentapp.data.repository

/** Number of clock-sync samples per calibration. */
private const val SYNC_SAMPLES = 5

private const val TAG = "SessionRepo"

/**
 * NTP-style clock offset computed from the four exchange timestamps.
 */
fun computeClockOffsetMs(t0: Long, t1: Long, t2: Long, t3: Long): Double =
    ((t0 - t1) + (t3 - t2)) / 2.0
