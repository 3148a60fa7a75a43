/*
 * Screen states for sign-in: loading, idle, pairing in progress, signed in, or failed with a
 * message to show.
 */
package com.melmenix.dinoxwear.auth

sealed interface AuthUiState {
    data object Loading : AuthUiState
    data object Idle : AuthUiState
    data class Pairing(val value: PairingUiState) : AuthUiState
    data class Authenticated(val value: AuthenticatedUiState) : AuthUiState
    data class Failed(val message: String) : AuthUiState
}
