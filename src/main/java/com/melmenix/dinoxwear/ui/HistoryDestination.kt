/*
 * Navigation destination that renders the history screen from the recording list and playback
 * state, and routes item playback, upload retry and back actions to the voice view model.
 */
package com.melmenix.dinoxwear.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melmenix.dinoxwear.storage.VoiceCaptureViewModel
import com.melmenix.dinoxwear.storage.VoiceHistoryItem

class HistoryDestination(
    private val voiceViewModel: VoiceCaptureViewModel,
    private val navController: NavHostController,
    private val history: State<List<VoiceHistoryItem>>,
    private val activePlaybackItemId: State<String?>,
) : @Composable (NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Reading history.value and activePlaybackItemId.value here makes this composable
        // recompose whenever either State changes.
        HistoryScreen(
            items = history.value,
            pendingCount = voiceViewModel.pendingCount,
            playingItemId = activePlaybackItemId.value,
            onPlayItem = remember(voiceViewModel) { voiceViewModel::togglePlayback },
            onRetryUpload = remember(voiceViewModel) { voiceViewModel::retryUpload },
            onBack = remember(voiceViewModel, navController) {
                {
                    // Playback is stopped before popping the back stack, so leaving the screen
                    // also ends any active playback.
                    voiceViewModel.stopPlayback()
                    navController.popBackStack()
                }
            },
        )
    }
}
