/*
 * Holds one parsed release manifest; the optional fields are null when the JSON leaves them blank,
 * absent or non-positive.
 */
package com.melmenix.dinoxwear.update

data class WearReleaseManifest(
    val platform: String,
    val appName: String?,
    val packageName: String?,
    val version: String,
    val buildNumber: Int,
    val downloadUrl: String,
    val sha256: String?,
    val sizeBytes: Long?,
    val force: Boolean,
    val minSupportedBuildNumber: Int?,
    val notes: List<String>,
)
