/*
 * Defines a closed set of immutable session event types, each a data class for one kind of
 * message, so a `when` over SocketEvent can cover every case without an else branch.
 */
package com.example.sprintmeasurmentapp.data.socket

import com.example.sprintmeasurmentapp.data.model.RemoteCrossing
import com.example.sprintmeasurmentapp.data.model.SessionConfig
import com.example.sprintmeasurmentapp.data.model.SessionDevice
import com.example.sprintmeasurmentapp.data.model.SessionState

sealed interface SocketEvent {
    /**
     * Carries a full snapshot on joining, including the run's crossings; tStartServer is nullable
     * here, unlike in RaceStartSignal.
     */
    data class SessionJoined(
        val sessionId: String,
        val role: String,
        val deviceId: String,
        val deviceName: String,
        val config: SessionConfig,
        val devices: List<SessionDevice>,
        val state: SessionState,
        val runId: Long,
        val tStartServer: Long?,
        val crossings: List<RemoteCrossing>
    ) : SocketEvent

    data class SessionUpdate(val devices: List<SessionDevice>, val state: SessionState) : SocketEvent

    data class CountdownSchedule(
        val beep1At: Long,
        val beep2At: Long,
        val goAt: Long,
        val starterOffset: Double
    ) : SocketEvent

    data class RaceStartSignal(val runId: Long, val tStartServer: Long) : SocketEvent

    /**
     * photoJpeg is nullable, so a crossing may arrive without an image.
     */
    data class CrossingAdded(
        val runId: Long,
        val crossing: RemoteCrossing,
        val photoJpeg: String?
    ) : SocketEvent

    data class RunFinished(val runId: Long, val crossings: List<RemoteCrossing>) : SocketEvent

    data class RunReset(val runId: Long) : SocketEvent

    data class Error(val message: String) : SocketEvent
}
