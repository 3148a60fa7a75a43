/*
 * Renders a string as a square QR bitmap by encoding it with ZXing into a bit matrix and mapping
 * each module to a palette color.
 */
package com.melmenix.dinoxwear.ui

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

fun buildPairingQrBitmap(
    content: String,
    sizePx: Int,
    palette: PairingQrPalette = PairingQrPalette()
): Bitmap {
    val matrix = QRCodeWriter().encode(
        content,
        BarcodeFormat.QR_CODE,
        sizePx,
        sizePx,
        mapOf(EncodeHintType.MARGIN to 1)
    )
    val pixels = IntArray(sizePx * sizePx)
    for (y in 0 until sizePx) {
        for (x in 0 until sizePx) {
            // Set cells become foreground, and the row-major index y * sizePx + x matches the
            // width stride that createBitmap reads.
            pixels[y * sizePx + x] = if (matrix[x, y]) {
                palette.foreground
            } else {
                palette.background
            }
        }
    }
    return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
}
