package com.example.sprintmeasurmentapp.ui.multidevice

import com.example.sprintmeasurmentapp.data.repository.SessionRepository

/**
 * Reports a crossing's elapsed time and JPEG frame to the session repository.
 */
internal suspend fun reportCrossing(elapsedMs: Double, jpeg: String?) {
    // A null jpeg is passed through unchanged with the elapsed time.
    SessionRepository.reportCrossing(elapsedMs, jpeg)
}
