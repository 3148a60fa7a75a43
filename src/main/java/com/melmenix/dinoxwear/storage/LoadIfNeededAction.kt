/*
 * Wraps one suspend call that starts the view model's upload worker.
 */
package com.melmenix.dinoxwear.storage

private class LoadIfNeededAction(
    private val viewModel: VoiceCaptureViewModel,
) {
    suspend operator fun invoke() = viewModel.startUploadWorker()
}
