package com.example.sprintmeasurmentapp.data.socket

/** One four-timestamp clock synchronisation exchange (t0..t3). */
data class ClockSyncSample(val t0: Long, val t1: Long, val t2: Long, val t3: Long)
