/*
 * Carries a non-2xx status and raw body; the message is the status.
 */
package com.melmenix.dinoxwear.auth

class HttpResponseException(
    val statusCode: Int,
    val body: String,
) : Exception("$statusCode")
