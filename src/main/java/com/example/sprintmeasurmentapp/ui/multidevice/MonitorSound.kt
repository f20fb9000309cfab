/*
 * Polls the microphone until two loud buffers in a row fire the start signal, or until something
 * else clears soundArmed.
 */
package com.example.sprintmeasurmentapp.ui.multidevice

import android.media.AudioRecord
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.example.sprintmeasurmentapp.ui.test.ToneEmitter
import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Reads the microphone while armed; two consecutive buffers whose peak reaches
 * [threshold] disarm it, play the start tone and start the run.
 */
internal suspend fun monitorSound(
    minBuf: Int,
    recorder: AudioRecord,
    threshold: Float,
    soundArmed: MutableState<Boolean>,
    toneEmitter: ToneEmitter,
    screenScope: CoroutineScope,
    startRunAt: (Long) -> Unit,
) {
    // The buffer holds minBuf / 2 samples, e.g. a minBuf of 4096 gives 2048 shorts per read.
    val buf = ShortArray(minBuf / 2)
    var overCount = 0
    while (soundArmed.value) {
        val n = recorder.read(buf, 0, buf.size)
        // A zero or negative count means no data or an error code; the loop waits 10 ms and
        // retries while still armed.
        if (n <= 0) { delay(10.milliseconds); continue }
        var peak = 0
        for (i in 0 until n) { val v = abs(buf[i].toInt()); if (v > peak) peak = v }
        // The peak is scaled by 32767, e.g. 16384 / 32767 ≈ 0.50, which counts as loud for a
        // threshold of 0.4.
        if (peak / Short.MAX_VALUE.toFloat() >= threshold) {
            overCount++
            if (overCount >= 2) {
                // Disarming, the tone and the start timestamp all happen on the main thread, in
                // that order.
                withContext(Dispatchers.Main) {
                    soundArmed.value = false
                    toneEmitter.play(screenScope, 3500.0, 200)
                    startRunAt(SystemClock.elapsedRealtimeNanos())
                }
                break
            }
        } else {
            overCount = 0
        }
    }
}
