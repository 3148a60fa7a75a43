/*
 * Stops the view model's recorder and returns the Double it reports.
 */
package com.melmenix.dinoxwear.storage

private class StopRecordingDuration(
    private val viewModel: VoiceCaptureViewModel,
) {
    suspend operator fun invoke(): Double = viewModel.recorder.stopRecording()
}
