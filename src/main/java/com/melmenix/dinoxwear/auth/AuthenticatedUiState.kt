package com.melmenix.dinoxwear.auth

data class AuthenticatedUiState(
    val session: AuthSession,
    val profile: UserProfile? = null,
    val isLoadingProfile: Boolean = false,
    val notice: String? = null,
)
