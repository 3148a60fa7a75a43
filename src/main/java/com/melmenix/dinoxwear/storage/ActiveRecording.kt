/*
 * Immutable snapshot of a recording in progress and its pause state.
 */
package com.melmenix.dinoxwear.storage

import java.io.File

data class ActiveRecording(
    val file: File,
    val startedAtEpochMillis: Long,
    val elapsedSeconds: Double,
    val isPaused: Boolean = false
)
