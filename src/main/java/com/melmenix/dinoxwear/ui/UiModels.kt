/*
 * Formats countdown and elapsed times as zero-padded minutes and seconds.
 */
package com.melmenix.dinoxwear.ui

fun formatRemainingLabel(expireAtMillis: Long?, nowMillis: Long): String {
    val expireAt = expireAtMillis ?: return "请在手机 App 中扫描二维码"
    // Integer division truncates, so 125500 ms left gives 125 s and "剩余 02:05", while any time
    // past expiry clamps to 0.
    val remainingSeconds = ((expireAt - nowMillis) / 1000).coerceAtLeast(0)
    if (remainingSeconds <= 0) return "二维码已过期，正在刷新"

    val minutes = remainingSeconds / 60
    val seconds = remainingSeconds % 60
    return String.format("剩余 %02d:%02d", minutes, seconds)
}

fun formatElapsed(elapsedSeconds: Double): String {
    // Fractions are dropped, so 59.9 becomes 59 and "00:59", and negatives show "00:00".
    val totalSeconds = elapsedSeconds.toInt().coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
}
