/*
 * Suspend wrapper that loads history through the view model's history store.
 */
package com.melmenix.dinoxwear.storage

private class ResumePendingUploadsLoadHistory(
    private val viewModel: VoiceCaptureViewModel,
) {
    suspend operator fun invoke() = viewModel.historyStore.loadHistory()
}
