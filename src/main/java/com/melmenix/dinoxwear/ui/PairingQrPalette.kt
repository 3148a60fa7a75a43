/*
 * Holds the ARGB colors for QR modules, defaulting to opaque black on opaque white.
 */
package com.melmenix.dinoxwear.ui

data class PairingQrPalette(
    val foreground: Int = 0xFF000000.toInt(),
    val background: Int = 0xFFFFFFFF.toInt()
)
