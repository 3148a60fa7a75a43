/*
 * Describes a device's pairing ticket and works out from its expiry text whether it has lapsed.
 */
package com.melmenix.dinoxwear.auth

data class PairingTicket(
    val deviceId: String,
    val ticket: String,
    val expireAt: String,
    val qrContent: String,
) {
    fun isExpired(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val expireAtMillis = expireAt.toEpochMillis()
        // If toEpochMillis gives null the ticket counts as unexpired; an expiry equal to now
        // counts as expired.
        return expireAtMillis != null && expireAtMillis <= nowMillis
    }
}
