/*
 * Works out a device id, preferring the platform ANDROID_ID and otherwise a random UUID kept in
 * sessionStore; both forms start with AppConfig.deviceIdPrefix.
 */
package com.melmenix.dinoxwear.auth

import android.content.Context
import android.provider.Settings
import com.melmenix.dinoxwear.app.AppConfig
import java.util.UUID

class DeviceIdentityProvider(
    private val context: Context,
    private val sessionStore: SessionStore,
) {
    suspend fun currentDeviceId(): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )?.trim()
        if (!androidId.isNullOrEmpty()) {
            return "${AppConfig.deviceIdPrefix}${androidId.lowercase()}"
        }

        // The stored id already carries the prefix, so it is returned unchanged.
        val storedId = sessionStore.readDeviceId()
        if (storedId != null) {
            return storedId
        }

        // Saving it means later calls without an ANDROID_ID return this same id.
        val generatedId = "${AppConfig.deviceIdPrefix}${UUID.randomUUID().toString().lowercase()}"
        sessionStore.saveDeviceId(generatedId)
        return generatedId
    }
}
