/*
 * Session token from the pairing exchange, with an optional expiry and user number.
 */
package com.melmenix.dinoxwear.auth

data class AuthSession(
    val token: String,
    val expireAt: String?,
    val userNo: String?
) {
    fun isExpired(nowMillis: Long = System.currentTimeMillis()): Boolean {
        // An absent or unparsable expireAt counts as never expiring.
        val expireAtMillis = expireAt.toEpochMillis() ?: return false
        return expireAtMillis <= nowMillis
    }
}
