/*
 * Bundles the text, color, optional helper line and refresh-button state that describe a pairing
 * status.
 */
package com.melmenix.dinoxwear.ui

import androidx.compose.ui.graphics.Color

data class PairingStatus(
    val text: String,
    val color: Color,
    val helper: String?,
    val showRefresh: Boolean,
    val refreshTitle: String
)
