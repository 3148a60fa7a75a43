package com.melmenix.dinoxwear.storage

import kotlin.math.min
import kotlin.math.pow

data class UploadRetryPolicy(
    val maxAttempts: Int = 5,
    val baseDelaySeconds: Double = 2.0,
    val maxDelaySeconds: Double = 60.0,
    val multiplier: Double = 2.0,
) {
    /**
     * The attempt is capped at 10 to bound pow. With the defaults, attempts 1, 2, 3 and 6 wait 2,
     * 4, 8 and 60 seconds (64 clamped).
     */
    fun delaySeconds(attempt: Int): Double {
        val boundedAttempt = min(attempt, 10)
        return min(baseDelaySeconds * multiplier.pow((boundedAttempt - 1).toDouble()), maxDelaySeconds)
    }

    fun shouldRetry(attempt: Int): Boolean = attempt < maxAttempts

    companion object {
        val DEFAULT = UploadRetryPolicy()
    }
}
