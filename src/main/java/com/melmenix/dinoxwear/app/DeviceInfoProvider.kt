/*
 * Picks a readable device name from Build.MODEL and Build.MANUFACTURER, used when pairing. It
 * tries the bare model first, then manufacturer plus model, and rejects blank, placeholder or
 * emulator-like values at each step. After that it falls back to an emulator label, or else a
 * fixed default.
 */
package com.melmenix.dinoxwear.app

import android.os.Build
import java.util.Locale

object DeviceInfoProvider {
    private const val fallbackDeviceName = "Dinox Wear"
    private const val emulatorDeviceName = "Wear OS Emulator"

    fun currentDeviceName(): String {
        // A null or whitespace-only field becomes an empty string, so the checks below need no
        // null handling.
        val rawModel = Build.MODEL?.trim().orEmpty()
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()

        if (rawModel.isNotEmpty() && !isGenericModel(rawModel)) {
            return rawModel
        }

        val composedName = combineManufacturerAndModel(manufacturer, rawModel)
        if (composedName.isNotEmpty() && !isGenericModel(composedName)) {
            return composedName
        }

        if (isWearEmulator(rawModel, manufacturer)) {
            return emulatorDeviceName
        }

        return fallbackDeviceName
    }

    private fun combineManufacturerAndModel(manufacturer: String, model: String): String {
        if (manufacturer.isBlank()) return model
        if (model.isBlank()) return manufacturer
        // Avoids repeating the brand: manufacturer "Acme" with model "acme W1" stays "acme W1",
        // because the comparison ignores case.
        if (model.startsWith(manufacturer, ignoreCase = true)) return model
        return "$manufacturer $model".trim()
    }

    /**
     * Exact matches catch placeholder names, and substring matches catch emulator builds, so a
     * model like "sdk_gwear_x86" falls through to the next step.
     */
    private fun isGenericModel(value: String): Boolean {
        val normalized = value.trim().lowercase(Locale.ROOT)
        if (normalized.isBlank()) return true

        return normalized == "unknown" ||
            normalized == "generic" ||
            normalized == "android" ||
            normalized.contains("sdk_gwear") ||
            normalized.contains("emulator") ||
            normalized.contains("simulator") ||
            normalized == "android sdk built for x86" ||
            normalized == "android sdk built for x86_64"
    }

    private fun isWearEmulator(model: String, manufacturer: String): Boolean {
        // Joins both fields so an emulator marker found in either one counts.
        val combined = listOf(manufacturer, model).joinToString(" ").trim().lowercase(Locale.ROOT)
        return combined.contains("sdk_gwear") ||
            combined.contains("emulator") ||
            combined.contains("simulator")
    }
}
