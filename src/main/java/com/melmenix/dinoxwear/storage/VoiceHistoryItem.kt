/*
 * Describes one recorded voice note with its local audio, upload status and retry data, and
 * derives from it the audio file path and the text shown for duration and creation time.
 */
package com.melmenix.dinoxwear.storage

import java.io.File
import java.util.Date
import java.util.Locale

data class VoiceHistoryItem(
    val id: String,
    val clientUploadId: String = id,
    val createdAtEpochMillis: Long,
    val durationSeconds: Double,
    val localFileName: String,
    val status: VoiceUploadStatus,
    val remoteNoteId: String? = null,
    val uploadedAtEpochMillis: Long? = null,
    val errorMessage: String? = null,
    val retryCount: Int = 0,
) {
    /**
     * The audio always sits in an "audio" subfolder under the given root, named by localFileName.
     */
    fun localFile(rootDirectory: File): File = File(rootDirectory, "audio/$localFileName")

    val displayDuration: String
        get() {
            // Fractions are truncated and negative durations clamped, so 125.7 gives "02:05" and
            // -3 gives "00:00".
            val seconds = durationSeconds.toInt().coerceAtLeast(0)
            return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
        }

    val createdAtText: String
        get() = historyDateFormatter.format(Date(createdAtEpochMillis))
}
