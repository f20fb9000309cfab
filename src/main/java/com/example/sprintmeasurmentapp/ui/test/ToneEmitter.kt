/*
 * Builds a mono 16-bit sine tone at 44.1 kHz on a background coroutine and plays it as a static
 * AudioTrack. play and release share the object's monitor. play swaps in a new track under the
 * lock, and release marks the emitter as finished, so a tone still being built when release runs
 * is dropped. Once release has run, later play calls build no track.
 */
package com.example.sprintmeasurmentapp.ui.test

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

/** Plays short sine tones (start and crossing signals) through an AudioTrack. */
class ToneEmitter {
    private val sampleRate = 44100
    private var track: AudioTrack? = null
    private var released = false

    /** Builds and starts the tone in [scope] off the main thread, so the caller never waits. */
    fun play(scope: CoroutineScope, frequencyHz: Double, durationMs: Int) {
        scope.launch(Dispatchers.Default) {
            // The sample count comes from the duration: 200 ms at 44100 Hz gives 8820 samples,
            // which is 17640 bytes.
            val count = sampleRate * durationMs / 1000
            // 16-bit little-endian PCM, written as bytes.
            val samples = ByteArray(count * 2)
            for (i in 0 until count) {
                // Sample i falls at time i / sampleRate seconds. The 0.8 scale keeps the peak
                // below full scale, about 26213.
                val s = (sin(2 * PI * frequencyHz * i / sampleRate) * Short.MAX_VALUE * 0.8).toInt()
                // The low byte is written first and the high byte second, after an arithmetic
                // shift, which gives little-endian order. toByte keeps only the low 8 bits.
                samples[2 * i] = s.toByte()
                samples[2 * i + 1] = (s shr 8).toByte()
            }
            // This locks the same monitor as the @Synchronized release(), so a release cannot run
            // between the released check and the assignment of the new track.
            synchronized(this@ToneEmitter) {
                // Ends the coroutine without building a track once the emitter has been released.
                if (released) return@launch
                // A new tone cuts the previous one short.
                track?.release()
                // MODE_STATIC with a buffer of exactly the tone's size loads the whole tone in one
                // write and then plays it.
                track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(count * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                    .also {
                        // In static mode the data must be written before play is called.
                        it.write(samples, 0, samples.size)
                        it.play()
                    }
            }
        }
    }

    /** Stops and frees the current tone; later play calls do nothing. */
    @Synchronized
    fun release() {
        // The flag is set under the lock, so a play that is about to build a track sees it and
        // stops.
        released = true
        track?.release()
        track = null
    }
}
