/*
 * Turns repository race events into updates of the screen's shared Compose state. A race start
 * passes the server start time to adoptRunStart, and a crossing plays a tone. Finish and reset
 * cancel any countdown job and clear run flags, and an error becomes the status message.
 * Exceptions thrown while one event is handled are logged and swallowed, so emit returns normally
 * and collection goes on.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.example.sprintmeasurmentapp.data.repository.RepoEvent
import com.example.sprintmeasurmentapp.ui.test.ToneEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class RaceEventCollector(
    private val toneEmitter: ToneEmitter,
    private val screenScope: CoroutineScope,
    private val countdownJob: MutableState<Job?>,
    private val raceStarted: MutableState<Boolean>,
    private val waitingForStart: MutableState<Boolean>,
    private val soundArmed: MutableState<Boolean>,
    private val countdownPhase: MutableIntState,
    private val elapsedMs: MutableLongState,
    private val statusMessage: MutableState<String>,
    private val adoptRunStart: (Long) -> Unit,
) : FlowCollector<RepoEvent> {
    override suspend fun emit(event: RepoEvent) {
        try {
            Log.d("MultiDeviceBeep", "event received: ${event::class.simpleName}")
            when (event) {
                is RepoEvent.RaceStarted -> {
                    Log.d("MultiDeviceBeep", "RaceStarted \u2014 adopting anchor (no start beep on this device)")
                    adoptRunStart(event.tStartServer)
                }
                // The countdown is not handled here.
                is RepoEvent.Countdown -> Unit
                is RepoEvent.CrossingAdded -> {
                    Log.d(
                        "MultiDeviceBeep",
                        "CrossingAdded \u2014 playing crossing beep (" +
                            "${event.crossing.elapsedMs}ms, ${event.crossing.deviceName})"
                    )
                    toneEmitter.play(screenScope, 3500.0, 300)
                    Log.d("MultiDeviceBeep", "CrossingAdded \u2014 beep queued")
                }
                is RepoEvent.RunFinished -> {
                    // The job is cancelled and then nulled, so a later event finds nothing to
                    // cancel; finish leaves elapsedMs, waitingForStart and soundArmed unchanged,
                    // which keeps the final time in state.
                    countdownJob.value?.cancel()
                    countdownJob.value = null
                    raceStarted.value = false
                    countdownPhase.intValue = -1
                }
                is RepoEvent.RunReset -> {
                    // Reset also clears the waiting and arming flags and zeroes elapsedMs,
                    // restoring every field here except statusMessage.
                    countdownJob.value?.cancel()
                    countdownJob.value = null
                    raceStarted.value = false
                    waitingForStart.value = false
                    soundArmed.value = false
                    countdownPhase.intValue = -1
                    elapsedMs.longValue = 0L
                }
                is RepoEvent.Error -> statusMessage.value = event.message
            }
        } catch (e: Throwable) {
            // The log includes the event's class name, so the event type that failed can be
            // identified.
            Log.e("MultiDeviceBeep", "error handling event ${event::class.simpleName}", e)
        }
    }
}
