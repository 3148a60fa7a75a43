/*
 * Adapts the view model's update check into a plain no-argument callback.
 */
package com.melmenix.dinoxwear.ui

import com.melmenix.dinoxwear.update.WearUpdateViewModel

internal class CheckForUpdateAction(
    private val viewModel: WearUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.checkForUpdate()
    }
}
