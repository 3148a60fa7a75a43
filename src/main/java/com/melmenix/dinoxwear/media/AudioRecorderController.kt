/*
 * Records microphone audio into a given file as mono 16 kHz AAC in an MPEG-4 container, and counts
 * how long recording has been active, leaving out paused spans. startRecording tears down any
 * earlier session before it sets up a new recorder. pause and resume add each running segment into
 * accumulatedMillis, timed with the elapsed-realtime clock. stopRecording reads the total before
 * stopInternal clears all state, and cancelRecording also deletes the file.
 */
package com.melmenix.dinoxwear.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

class AudioRecorderController(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var paused = false
    /**
     * Holds only finished segments; the live segment since segmentStartedAtElapsed is added on
     * read while recording and not paused.
     */
    private var accumulatedMillis: Long = 0
    private var segmentStartedAtElapsed: Long = 0

    fun startRecording(file: File) {
        // Releases any earlier recorder first, so a second start never leaks one; the earlier file
        // is kept.
        stopInternal(deleteFile = false)
        outputFile = file
        val mediaRecorder = createMediaRecorder()
        try {
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(16_000)
                setAudioEncodingBitRate(32_000)
                setAudioChannels(1)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (error: Exception) {
            // A recorder that fails to prepare or start is released here, since it is never kept.
            mediaRecorder.release()
            throw error
        }
        recorder = mediaRecorder
        accumulatedMillis = 0
        // elapsedRealtime does not jump when the wall clock is changed.
        segmentStartedAtElapsed = SystemClock.elapsedRealtime()
        paused = false
    }

    @Suppress("DEPRECATION")
    private fun createMediaRecorder(): MediaRecorder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
    }

    fun currentTimeSeconds(): Double {
        val activeMillis = when {
            recorder == null -> accumulatedMillis
            paused -> accumulatedMillis.coerceAtLeast(0)
            else -> (accumulatedMillis + (SystemClock.elapsedRealtime() - segmentStartedAtElapsed)).coerceAtLeast(0)
        }
        return activeMillis / 1000.0
    }

    fun isPaused(): Boolean = paused

    fun pause() {
        if (recorder == null || paused) return
        // Counters change only if the platform pause succeeds, so on failure the timer keeps
        // running just as the recorder does.
        runCatching { recorder?.pause() }.onSuccess {
            accumulatedMillis += (SystemClock.elapsedRealtime() - segmentStartedAtElapsed).coerceAtLeast(0)
            paused = true
        }
    }

    fun resume() {
        if (recorder == null || !paused) return
        runCatching { recorder?.resume() }.onSuccess {
            segmentStartedAtElapsed = SystemClock.elapsedRealtime()
            paused = false
        }
    }

    fun stopRecording(): Double {
        // Read first, because stopInternal zeroes the counters.
        val elapsed = currentTimeSeconds()
        stopInternal(deleteFile = false)
        return elapsed
    }

    fun cancelRecording() {
        stopInternal(deleteFile = true)
    }

    private fun stopInternal(deleteFile: Boolean) {
        val currentFile = outputFile
        // stop is wrapped on its own so that a throw there still lets reset and release run.
        runCatching { recorder?.stop() }
        runCatching {
            recorder?.reset()
            recorder?.release()
        }
        recorder = null
        outputFile = null
        accumulatedMillis = 0
        segmentStartedAtElapsed = 0
        paused = false
        if (deleteFile) {
            runCatching { currentFile?.delete() }
        }
    }
}
