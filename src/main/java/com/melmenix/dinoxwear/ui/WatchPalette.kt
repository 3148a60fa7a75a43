/*
 * Defines the watch UI's shared colors as ARGB hex values, plus a vertical background gradient.
 */
package com.melmenix.dinoxwear.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object WatchPalette {
    val Primary = Color(0xFF53D769)
    val TitleAccent = Color(0xFF0F766E)
    val PrimaryText = Color(0xFF06270E)
    val Orb = Color(0xFF173923)
    val Icon = Color(0xFFE7F8EA)
    val NoticeText = Color(0xFFD2F4D9)
    /**
     * White at 8% alpha, giving a faint white tint.
     */
    val NoticeBackground = Color.White.copy(alpha = 0.08f)
    val Record = Color(0xFFE5453E)
    /**
     * The gradient runs from top to bottom, dark green to near black.
     */
    val BackgroundBrush: Brush = Brush.verticalGradient(
        listOf(
            Color(0xFF0D2917),
            Color(0xFF03110A),
            Color(0xFF010704)
        )
    )
}
