/*
 * Suspend wrapper asking the history store to requeue interrupted uploads.
 */
package com.melmenix.dinoxwear.storage

private class ResumePendingUploadsRequeue(
    private val viewModel: VoiceCaptureViewModel,
) {
    suspend operator fun invoke() = viewModel.historyStore.requeueInterruptedUploads()
}
