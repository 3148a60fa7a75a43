/*
 * Callback object that asks the auth view model for a pairing ticket.
 */
package com.melmenix.dinoxwear.ui

import com.melmenix.dinoxwear.auth.AuthViewModel

class PairingTicketRequest(
    private val viewModel: AuthViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.requestPairingTicket()
    }
}
