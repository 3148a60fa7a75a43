/*
 * Suspend wrapper that asks the history store to create a recording file.
 */
package com.melmenix.dinoxwear.storage

private class StartRecordingFileCreation(
    private val viewModel: VoiceCaptureViewModel,
) {
    suspend operator fun invoke() = viewModel.historyStore.createRecordingFile()
}
