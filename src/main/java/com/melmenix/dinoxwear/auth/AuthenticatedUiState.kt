/*
 * Holds the signed-in session, with optional profile, loading flag and error.
 */
package com.melmenix.dinoxwear.auth

data class AuthenticatedUiState(
    val session: AuthSession,
    val userProfile: UserProfile? = null,
    val isLoadingProfile: Boolean = false,
    val errorMessage: String? = null,
)
