/*
 * Computes exponential backoff delays for upload retries, capped at maxDelaySeconds, and decides
 * whether another attempt is allowed.
 */
package com.melmenix.dinoxwear.storage

import com.melmenix.dinoxwear.app.AppConfig
import kotlin.math.min
import kotlin.math.pow

data class UploadRetryPolicy(
    val maxAttempts: Int = AppConfig.uploadMaxAttempts,
    val baseDelaySeconds: Double = AppConfig.uploadBaseDelaySeconds,
    val maxDelaySeconds: Double = AppConfig.uploadMaxDelaySeconds,
    val multiplier: Double = AppConfig.uploadBackoffMultiplier,
) {
    fun delaySeconds(attempt: Int): Double {
        // Attempts above 10 use the tenth delay. With base 2 and multiplier 2, attempt 3 waits
        // 2·2² = 8 seconds.
        val boundedAttempt = min(attempt, 10)
        return min(baseDelaySeconds * multiplier.pow((boundedAttempt - 1).toDouble()), maxDelaySeconds)
    }

    fun shouldRetry(attempt: Int): Boolean = attempt < maxAttempts

    companion object {
        val DEFAULT = UploadRetryPolicy()
    }
}
