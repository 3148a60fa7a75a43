/*
 * Suspend wrapper returning whatever the history store gives back when claiming the next pending
 * upload.
 */
package com.melmenix.dinoxwear.storage

private class StartUploadWorkerClaimUpload(
    private val viewModel: VoiceCaptureViewModel,
) {
    suspend operator fun invoke() = viewModel.historyStore.claimNextPendingUpload()
}
