/*
 * Closed set of events that SessionRepository emits on its events flow after handling server
 * messages, so a when over them can cover every case.
 */
package com.example.sprintmeasurmentapp.data.repository

import com.example.sprintmeasurmentapp.data.model.RemoteCrossing

sealed interface RepoEvent {
    data class CrossingAdded(val crossing: RemoteCrossing) : RepoEvent
    data class RunReset(val runId: Long) : RepoEvent
    data class RaceStarted(val runId: Long, val tStartServer: Long) : RepoEvent
    data class Countdown(val beep1At: Long, val beep2At: Long, val goAt: Long, val starterOffset: Double) : RepoEvent
    data class RunFinished(val runId: Long) : RepoEvent
    data class Error(val message: String) : RepoEvent
}
