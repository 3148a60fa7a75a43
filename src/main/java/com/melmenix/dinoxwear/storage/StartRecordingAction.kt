/*
 * Suspend wrapper that starts the view model's recorder writing into the file given at
 * construction.
 */
package com.melmenix.dinoxwear.storage

import java.io.File

private class StartRecordingAction(
    private val viewModel: VoiceCaptureViewModel,
    private val file: File,
) {
    suspend operator fun invoke() = viewModel.recorder.startRecording(file)
}
