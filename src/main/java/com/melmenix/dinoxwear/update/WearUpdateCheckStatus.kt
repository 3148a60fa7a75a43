/*
 * Lists the stages an update check moves through, ending in up-to-date, available, installing or
 * failed.
 */
package com.melmenix.dinoxwear.update

enum class WearUpdateCheckStatus {
    Idle,
    Checking,
    UpToDate,
    UpdateAvailable,
    Downloading,
    Installing,
    Failed
}
