/*
 * Retry callback that repeats the pairing ticket request on the auth view model.
 */
package com.melmenix.dinoxwear.ui

import com.melmenix.dinoxwear.auth.AuthViewModel

class PairingTicketRetry(
    private val viewModel: AuthViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.requestPairingTicket()
    }
}
