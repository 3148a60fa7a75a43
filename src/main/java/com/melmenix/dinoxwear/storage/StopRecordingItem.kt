/*
 * Adds a history item for the recording's file, using the duration fixed at construction, and
 * returns the store's result.
 */
package com.melmenix.dinoxwear.storage

private class StopRecordingItem(
    private val viewModel: VoiceCaptureViewModel,
    private val recording: ActiveRecording,
    private val duration: Double,
) {
    suspend operator fun invoke() = viewModel.historyStore.addHistoryItem(
        recording.file,
        duration,
    )
}
