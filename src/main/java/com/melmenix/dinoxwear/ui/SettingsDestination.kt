/*
 * Navigation destination for the settings screen. It combines the account values and callbacks
 * fixed at construction with live update state from a WearUpdateViewModel. That view model is
 * obtained during composition, and its state flow is collected with lifecycle awareness, so
 * results from update checks and installs redraw the screen.
 */
package com.melmenix.dinoxwear.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.melmenix.dinoxwear.update.WearUpdateViewModel

class SettingsDestination(
    private val username: String,
    private val notice: String,
    private val onSignOut: () -> Unit,
    private val onSupport: () -> Unit,
    private val onPrivacy: () -> Unit,
    private val navController: NavHostController,
    private val banner: State<String?>,
) : @Composable (NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        val updateViewModel: WearUpdateViewModel = viewModel()
        val updateState by updateViewModel.state.collectAsStateWithLifecycle()
        SettingsScreen(
            username = username,
            notice = banner.value ?: notice,
            updateState = updateState,
            onCheckUpdate = remember(updateViewModel) { updateViewModel::checkForUpdate },
            onInstallUpdate = remember(updateViewModel) { updateViewModel::downloadAndInstall },
            onSignOut = onSignOut,
            onSupport = onSupport,
            onPrivacy = onPrivacy,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
