/*
 * Row content that shows the pairing status's refresh title as text and ignores the row scope.
 */
package com.melmenix.dinoxwear.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.material.Text

class PairingStatusLabel(
    private val status: PairingStatus,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        Text(status.refreshTitle)
    }
}
