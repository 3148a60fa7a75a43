/*
 * Fetches the latest release manifest over HTTP, checks it, and compares it with the running build
 * number. fetchLatest sends one uncached GET, returns null on 404, throws on any other non-2xx
 * code, and passes the JSON body to parseManifest. decide takes that result, which may be null,
 * together with the caller's build number and turns it into a WearUpdateDecision. The class keeps
 * no state, so each call stands alone.
 */
package com.melmenix.dinoxwear.update

import com.melmenix.dinoxwear.BuildConfig
import com.melmenix.dinoxwear.app.AppConfig
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

class WearUpdateClient {
    fun fetchLatest(): WearReleaseManifest? {
        val connection = (URL(AppConfig.wearLatestReleaseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "Dinox-Wear/${BuildConfig.VERSION_NAME}")
            useCaches = false
        }

        try {
            val responseCode = connection.responseCode
            // No manifest published yet.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return null
            }
            // On non-2xx codes the body comes from the error stream; a null stream becomes empty
            // text, and JSONObject throws on an empty 2xx body.
            val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.use { input ->
                    BufferedInputStream(input).reader(StandardCharsets.UTF_8).readText()
                }
                .orEmpty()
            if (responseCode !in 200..299) {
                throw IllegalStateException("检查更新失败，HTTP $responseCode")
            }
            return parseManifest(JSONObject(body))
        } finally {
            connection.disconnect()
        }
    }

    fun decide(release: WearReleaseManifest?, currentBuildNumber: Int): WearUpdateDecision {
        if (release == null) {
            // With no manifest there is nothing to compare, so canCompare is false and neither
            // flag is set.
            return WearUpdateDecision(hasUpdate = false, isForceRequired = false, canCompare = false)
        }
        val belowMinimum = release.minSupportedBuildNumber != null &&
            currentBuildNumber < release.minSupportedBuildNumber
        // Example: current 41 and release 42 give an update; an equal or lower release number
        // never does, even when force is true.
        val hasUpdate = release.buildNumber > currentBuildNumber
        // Force applies only to a newer build: with minSupported 40, current 35 and release 35,
        // there is no update and so no force.
        return WearUpdateDecision(
            hasUpdate = hasUpdate,
            isForceRequired = hasUpdate && (release.force || belowMinimum),
            canCompare = true
        )
    }

    private fun parseManifest(json: JSONObject): WearReleaseManifest {
        val version = json.optString("version").trim()
        val downloadUrl = json.optString("downloadUrl").trim()
        val buildNumber = json.optInt("buildNumber", -1)
        // optInt falls back to -1 when the key is missing or not numeric, so a missing build
        // number fails here like an empty version or URL.
        if (version.isEmpty() || downloadUrl.isEmpty() || buildNumber <= 0) {
            throw IllegalStateException("更新清单字段不完整")
        }
        val notes = json.optJSONArray("notes") ?: JSONArray()
        val noteList = buildList {
            for (index in 0 until notes.length()) {
                // Non-string entries keep their string form, and blank entries are dropped.
                val note = notes.optString(index).trim()
                if (note.isNotEmpty()) {
                    add(note)
                }
            }
        }
        // Accepts either a number or a numeric string; non-positive values are ignored.
        val minimumBuild = when (val value = json.opt("minSupportedBuildNumber")) {
            // A JSON null comes through as JSONObject.NULL, not as a Kotlin null, so both cases
            // map to null.
            null, JSONObject.NULL -> null
            is Number -> value.toInt().takeIf { it > 0 }
            is String -> value.toIntOrNull()?.takeIf { it > 0 }
            else -> null
        }
        // optLong gives 0 when sizeBytes is missing, and takeIf turns that into null. Blank text
        // fields also become null.
        return WearReleaseManifest(
            platform = json.optString("platform", "android-wear"),
            appName = json.optString("appName").takeIf { it.isNotBlank() },
            packageName = json.optString("packageName").takeIf { it.isNotBlank() },
            version = version,
            buildNumber = buildNumber,
            downloadUrl = downloadUrl,
            sha256 = json.optString("sha256").takeIf { it.isNotBlank() },
            sizeBytes = json.optLong("sizeBytes").takeIf { it > 0L },
            force = json.optBoolean("force", false),
            minSupportedBuildNumber = minimumBuild,
            notes = noteList
        )
    }
}
