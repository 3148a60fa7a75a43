/*
 * Holds app-wide settings: server endpoints that JVM system properties can override, parts of the
 * pairing QR link, the recording limit, and upload retry timing.
 */
package com.melmenix.dinoxwear.app

object AppConfig {
    /**
     * The property is read once, when the object is first touched, so later changes to it are not
     * picked up.
     */
    val apiBaseUrl: String = System.getProperty("dinox.apiBaseUrl", "https://api.example")
    val voiceUploadApiBaseUrl: String = System.getProperty("dinox.voiceUploadApiBaseUrl", "https://voice-upload.example")
    const val privacyPolicyUrl = "https://pages.example/privacy.html"
    const val supportUrl = "https://pages.example/support.html"
    val wearLatestReleaseUrl: String = System.getProperty("dinox.wearLatestReleaseUrl", "https://releases.example/wear/latest.json")
    const val deviceType = "wearos"
    const val deviceIdPrefix = "wear-"
    const val pairingPollMillis = 2_000L
    const val pairQrScheme = "dinoxapp"
    const val pairQrHost = "device-pair"
    /**
     * 25 minutes in seconds, that is 1500.0.
     */
    const val maxRecordingDurationSeconds = 25.0 * 60.0
    /**
     * Compared against each response's code field in AuthApiClient.requireData.
     */
    const val successCode = "000000"
    const val uploadRetentionDays = 30L
    const val uploadMaxAttempts = 5
    const val uploadBaseDelaySeconds = 2.0
    const val uploadBackoffMultiplier = 2.0
    const val uploadMaxDelaySeconds = 60.0
}
