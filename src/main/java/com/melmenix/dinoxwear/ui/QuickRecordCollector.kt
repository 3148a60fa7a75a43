/*
 * Handles each quick-record signal collected from a flow by stopping any playback, resetting
 * navigation to home and starting a quick recording. Without microphone permission it instead sets
 * the shared pending flag and launches the permission request.
 */
package com.melmenix.dinoxwear.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.melmenix.dinoxwear.storage.VoiceCaptureViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class QuickRecordCollector(
    private val voiceViewModel: VoiceCaptureViewModel,
    private val navController: NavHostController,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val pendingQuickRecord: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        voiceViewModel.stopPlayback()
        // Popping up to and including the existing home entry before navigating there leaves a
        // single home entry on the back stack, whatever screen was open.
        navController.navigate("home") {
            popUpTo("home") { inclusive = true }
        }
        if (hasMicPermission(context)) {
            voiceViewModel.startQuickRecording()
        } else {
            // Recording starts once the permission request comes back granted.
            pendingQuickRecord.value = true
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
