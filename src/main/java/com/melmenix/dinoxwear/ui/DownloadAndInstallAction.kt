/*
 * Adapts the view model's download-and-install step into a plain no-argument callback.
 */
package com.melmenix.dinoxwear.ui

import com.melmenix.dinoxwear.update.WearUpdateViewModel

internal class DownloadAndInstallAction(
    private val viewModel: WearUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadAndInstall()
    }
}
