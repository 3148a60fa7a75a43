package com.melmenix.dinoxwear.update

/**
 * What the settings screen shows of an update: the installed version, the check or download step,
 * its message and progress (0 to 1, null when nothing is downloading), and the release found.
 */
data class WearUpdateUiState(
    val currentVersion: String,
    val currentVersionCode: Int,
    val status: WearUpdateCheckStatus = WearUpdateCheckStatus.Idle,
    val message: String? = null,
    val progress: Float? = null,
    val remote: WearReleaseManifest? = null,
)
