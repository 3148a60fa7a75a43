/*
 * Callback that signs out through the auth view model.
 */
package com.melmenix.dinoxwear.ui

import com.melmenix.dinoxwear.auth.AuthViewModel

class SignOutAction(
    private val viewModel: AuthViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.signOut()
    }
}
