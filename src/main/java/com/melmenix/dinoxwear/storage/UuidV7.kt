/*
 * Creates version 7 UUID strings whose leading 48 bits are the Unix time in milliseconds, so ids
 * generated later sort after earlier ones, except within the same millisecond.
 */
package com.melmenix.dinoxwear.storage

import java.security.SecureRandom
import java.util.UUID

object UuidV7 {
    private val random = SecureRandom()

    fun generate(nowMillis: Long = System.currentTimeMillis()): String {
        val timestamp = nowMillis and 0x0000_FFFF_FFFF_FFFF
        val randA = random.nextInt(4096).toLong()

        // 48-bit timestamp, version 7 nibble, 12 random bits; then RFC 4122 variant bits.
        val mostSigBits = (timestamp shl 16) or 0x7000L or randA
        val leastSigBits = (random.nextLong() and 0x3FFF_FFFF_FFFF_FFFF) or Long.MIN_VALUE

        return UUID(mostSigBits, leastSigBits).toString()
    }
}
