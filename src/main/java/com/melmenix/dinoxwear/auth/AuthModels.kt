/*
 * Parses server timestamp strings into epoch milliseconds, which AuthSession uses to judge expiry.
 */
package com.melmenix.dinoxwear.auth

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * Only second-precision values with no zone or fraction are accepted, in either the T-separated or
 * the space-separated form.
 */
private val secondPrecisionFormatters = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
)

/**
 * Returns null for null, blank or unparsable input. Each formatter is tried in order, and the
 * first that parses wins. Times are read in the device's default zone.
 */
fun String?.toEpochMillis(): Long? {
    val normalized = this?.trim().orEmpty()
    if (normalized.isEmpty()) {
        return null
    }

    secondPrecisionFormatters.forEach { formatter ->
        try {
            return LocalDateTime.parse(normalized, formatter)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        } catch (_: DateTimeParseException) {
        }
    }

    return null
}
