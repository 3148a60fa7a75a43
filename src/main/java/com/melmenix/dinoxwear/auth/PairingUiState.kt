/*
 * Immutable pairing screen state: a ticket, loading and polling flags, and an optional message.
 */
package com.melmenix.dinoxwear.auth

data class PairingUiState(
    val pairingTicket: PairingTicket,
    val isLoading: Boolean = false,
    val isPolling: Boolean = false,
    val message: String? = null,
)
