/*
 * Shared helpers for history display and upload retention: a month, day and time formatter, and a
 * retention cutoff timestamp.
 */
package com.melmenix.dinoxwear.storage

import com.melmenix.dinoxwear.app.AppConfig
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

val historyDateFormatter = SimpleDateFormat("M月d日 HH:mm", Locale.SIMPLIFIED_CHINESE)

/**
 * For example, a retention of 7 days gives nowMillis minus 604,800,000 ms.
 */
fun retentionCutoffEpochMillis(nowMillis: Long = System.currentTimeMillis()): Long =
    nowMillis - TimeUnit.DAYS.toMillis(AppConfig.uploadRetentionDays)
