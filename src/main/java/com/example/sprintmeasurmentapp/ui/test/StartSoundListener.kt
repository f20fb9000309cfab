/*
 * Listens on the microphone while enabled and reports the first loud sound as a start signal. Each
 * time enabled becomes true, the effect opens an AudioRecord, reads 16-bit mono frames off the
 * main thread and scores each frame by its peak amplitude against the saved threshold. Two loud
 * frames in a row call onDetected, then onStopped. An invalid buffer size or an exception while
 * recording calls only onStopped. Once created, the recorder is stopped and released on every
 * exit, cancellation included.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.example.sprintmeasurmentapp.data.settings.AppSettings
import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@SuppressLint("MissingPermission")
@Composable
fun StartSoundListener(
    enabled: Boolean,
    onDetected: () -> Unit,
    onStopped: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on enabled: toggling it cancels any running loop and restarts the effect, which
    // returns at once when the value is false.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        val threshold = AppSettings.getSoundThreshold(context)
        val sampleRate = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // getMinBufferSize returns a negative error code when this rate and format are
        // unsupported, so listening ends before a recorder exists.
        if (minBuf <= 0) {
            onStopped()
            return@LaunchedEffect
        }
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            minBuf * 2
        )
        try {
            record.startRecording()
            // The blocking reads run on Dispatchers.Default, so onDetected and onStopped are
            // called from that background thread.
            withContext(Dispatchers.Default) {
                // minBuf counts bytes and each sample is two bytes: a minBuf of 4000 gives 2000
                // samples per read, half the 8000-byte recorder buffer.
                val buf = ShortArray(minBuf / 2)
                var consecutiveAbove = 0
                // Number of consecutive loud frames needed to count as a start signal
                val loudFramesNeeded = 2
                // enabled is the captured key and stays true here, so the loop ends only through
                // cancellation, detection or an exception.
                while (enabled && isActive) {
                    val n = record.read(buf, 0, buf.size)
                    // A zero or negative result is retried after 10 ms instead of ending the loop.
                    if (n <= 0) {
                        delay(10.milliseconds)
                        continue
                    }
                    var maxAmp = 0
                    for (i in 0 until n) {
                        val a = abs(buf[i].toInt())
                        if (a > maxAmp) maxAmp = a
                    }
                    // A peak of 16384 gives about 0.50, which passes a threshold of 0.5.
                    val normalized = maxAmp / Short.MAX_VALUE.toFloat()
                    if (normalized >= threshold) {
                        consecutiveAbove++
                        if (consecutiveAbove >= loudFramesNeeded) {
                            onDetected()
                            onStopped()
                            break
                        }
                    } else {
                        // A quiet frame resets the count, so one isolated loud frame never
                        // triggers.
                        consecutiveAbove = 0
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the general handler below does not swallow it or report
            // a stop.
            throw e
        } catch (_: Exception) {
            onStopped()
        } finally {
            try {
                // A failure from stop is ignored so that release still runs.
                record.stop()
            } catch (_: Exception) {}
            record.release()
        }
    }
}
