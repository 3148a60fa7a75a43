/*
 * Plain value holder for a user's id, username, email and optional expiry string.
 */
package com.melmenix.dinoxwear.auth

data class UserProfile(
    val id: String,
    val username: String,
    val email: String,
    val expireAt: String?,
)
