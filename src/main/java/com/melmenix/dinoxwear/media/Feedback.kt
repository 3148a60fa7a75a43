/*
 * Plays short haptic feedback for recording and upload events. On Android 10 and later, each
 * public method picks a predefined effect; on older versions it passes null. vibrate then falls
 * back to a 40 ms one-shot at default amplitude when it gets null, and does nothing when there is
 * no vibrator service or hardware.
 */
package com.melmenix.dinoxwear.media

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

class Feedback(private val context: Context) {
    fun recordingStarted() = vibrate(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) VibrationEffect.EFFECT_TICK else null)
    fun recordingStopped() = vibrate(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) VibrationEffect.EFFECT_CLICK else null)
    fun recordingCancelled() = vibrate(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) VibrationEffect.EFFECT_TICK else null)
    fun uploadSucceeded() = vibrate(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) VibrationEffect.EFFECT_HEAVY_CLICK else null)
    fun uploadFailed() = vibrate(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) VibrationEffect.EFFECT_DOUBLE_CLICK else null)

    private fun vibrate(predefined: Int?) {
        // Returns quietly when the service or the hardware is missing, so callers need no checks
        // of their own.
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && predefined != null) {
            VibrationEffect.createPredefined(predefined)
        } else {
            @Suppress("DEPRECATION")
            VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        vibrator.vibrate(effect)
    }
}
