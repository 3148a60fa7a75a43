/*
 * Startup step that bootstraps authentication, then loads voice capture data.
 */
package com.melmenix.dinoxwear.ui

import com.melmenix.dinoxwear.auth.AuthViewModel
import com.melmenix.dinoxwear.storage.VoiceCaptureViewModel

suspend fun bootstrapAndLoad(authViewModel: AuthViewModel, voiceViewModel: VoiceCaptureViewModel) {
    authViewModel.bootstrapIfNeeded()
    voiceViewModel.loadIfNeeded()
}
