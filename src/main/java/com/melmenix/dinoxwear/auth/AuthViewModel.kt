/*
 * Drives the sign-in flow as a state machine published through a StateFlow of AuthUiState. At
 * start it reads a stored session: if one exists it saves it, shows the authenticated state and
 * then loads the user profile; if none exists it asks the backend for a pairing ticket for this
 * device. While a ticket is on screen, a polling coroutine tries to exchange it for a session, and
 * it keeps going only while the screen still shows that same ticket and the backend says the code
 * has not been scanned yet. Signing out cancels polling, clears the stored session and starts
 * pairing again. Storage and network calls run on Dispatchers.IO, and state changes happen in
 * viewModelScope.
 */
package com.melmenix.dinoxwear.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melmenix.dinoxwear.app.AppConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)
    private val deviceIdentityProvider = DeviceIdentityProvider(application, sessionStore)
    private val apiClient = AuthApiClient()

    private val _state = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * This flag is set once and never reset, so bootstrapIfNeeded starts at most one bootstrap per
     * ViewModel. Calling bootstrap directly still runs it again.
     */
    private var hasBootstrapped = false
    /**
     * Holds the current polling coroutine, or null. startPolling and stopPolling cancel any
     * earlier job, so a new job replaces the old one.
     */
    private var pollingJob: Job? = null

    fun bootstrapIfNeeded() {
        if (hasBootstrapped) {
            return
        }
        hasBootstrapped = true
        bootstrap()
    }

    fun bootstrap() {
        viewModelScope.launch {
            _state.value = AuthUiState.Loading

            val session = withContext(Dispatchers.IO) {
                sessionStore.currentSession()
            }

            if (session == null) {
                requestPairingTicket()
            } else {
                // An already stored session still goes through moveToAuthenticated, which saves it
                // again before the authenticated state is shown.
                moveToAuthenticated(session)
            }
        }
    }

    fun requestPairingTicket() {
        viewModelScope.launch {
            stopPolling()

            // If a ticket is already showing, it stays on screen and is marked as loading instead
            // of being replaced by Loading. If the request then fails, that old ticket stays with
            // an error message; with no earlier ticket the state becomes Failed.
            val currentPairing = _state.value as? AuthUiState.Pairing
            _state.value = currentPairing?.let {
                AuthUiState.Pairing(
                    it.value.copy(
                        isLoading = true,
                        message = null
                    )
                )
            } ?: AuthUiState.Loading

            runSuspendCatching {
                val deviceId = withContext(Dispatchers.IO) {
                    deviceIdentityProvider.currentDeviceId()
                }
                withContext(Dispatchers.IO) {
                    apiClient.generatePairingTicket(deviceId)
                }
            }.onSuccess { pairingTicket ->
                _state.value = AuthUiState.Pairing(
                    PairingUiState(
                        pairingTicket = pairingTicket,
                        isLoading = false,
                        isPolling = true,
                        message = "请在手机 App 中打开 添加设备 扫码。"
                    )
                )
                // Polling starts only after the new Pairing state is set, because
                // pollPairingStatus stops unless the state holds this exact ticket.
                startPolling(pairingTicket)
            }.onFailure { throwable ->
                val message = throwable.toMessage()
                _state.value = currentPairing?.let {
                    AuthUiState.Pairing(
                        it.value.copy(
                            isLoading = false,
                            message = message
                        )
                    )
                } ?: AuthUiState.Failed(message)
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            stopPolling()
            withContext(Dispatchers.IO) {
                sessionStore.clearSession()
            }
            requestPairingTicket()
        }
    }

    private suspend fun moveToAuthenticated(session: AuthSession) {
        // If saving the session fails, the flow stops here with Failed, so Authenticated is never
        // shown for a session that could not be saved.
        val saveResult = runSuspendCatching {
            withContext(Dispatchers.IO) {
                sessionStore.saveSession(session)
            }
        }
        val saveError = saveResult.exceptionOrNull()
        if (saveError != null) {
            _state.value = AuthUiState.Failed(saveError.toMessage())
            return
        }

        // Authenticated is shown before the profile loads. If the profile request fails, the user
        // stays signed in, with userProfile null and an errorMessage.
        _state.value = AuthUiState.Authenticated(
            AuthenticatedUiState(
                session = session,
                isLoadingProfile = true
            )
        )

        runSuspendCatching {
            withContext(Dispatchers.IO) {
                apiClient.fetchUserProfile(session)
            }
        }.onSuccess { userProfile ->
            _state.value = AuthUiState.Authenticated(
                AuthenticatedUiState(
                    session = session,
                    userProfile = userProfile,
                    isLoadingProfile = false
                )
            )
        }.onFailure { throwable ->
            _state.value = AuthUiState.Authenticated(
                AuthenticatedUiState(
                    session = session,
                    userProfile = null,
                    isLoadingProfile = false,
                    errorMessage = throwable.toMessage()
                )
            )
        }
    }

    private fun startPolling(pairingTicket: PairingTicket) {
        stopPolling()

        pollingJob = viewModelScope.launch {
            try {
                // The first exchange attempt waits one interval after the ticket is shown. After
                // that, the loop continues only while pollPairingStatus returns true.
                delay(AppConfig.pairingPollMillis)
                while (pollPairingStatus(pairingTicket)) {
                    delay(AppConfig.pairingPollMillis)
                }
            } finally {
                // By this point a newer startPolling may already have replaced pollingJob. This
                // identity check stops an ending or cancelled old job from clearing the field for
                // its replacement.
                if (pollingJob === this.coroutineContext[Job]) {
                    pollingJob = null
                }
            }
        }
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun pollPairingStatus(pairingTicket: PairingTicket): Boolean {
        // Each poll ends the loop if the state has moved on, for example to Authenticated or to a
        // different ticket. This keeps an outdated loop from acting on a ticket that is no longer
        // shown.
        val pairingState = (_state.value as? AuthUiState.Pairing)?.value ?: return false
        if (pairingState.pairingTicket != pairingTicket) {
            return false
        }

        if (pairingTicket.isExpired()) {
            // requestPairingTicket starts its own polling for the new ticket, so this loop ends.
            requestPairingTicket()
            return false
        }

        val result = runSuspendCatching {
            withContext(Dispatchers.IO) {
                apiClient.exchangeSession(pairingTicket)
            }
        }

        // onSuccess and onFailure are inline, so these returns leave pollPairingStatus itself.
        // After a successful exchange the loop stops. After a failure, the loop keeps polling only
        // if the resolved state still has isPolling set.
        result.onSuccess { session ->
            moveToAuthenticated(session)
            return false
        }.onFailure { throwable ->
            val nextState = resolvePairingState(pairingState, throwable)
            _state.value = AuthUiState.Pairing(nextState)
            return nextState.isPolling
        }

        return false
    }

    private fun resolvePairingState(
        current: PairingUiState,
        throwable: Throwable
    ): PairingUiState {
        // Only the backend code that keeps polling returns isPolling true. Every other error,
        // whether from the backend or not, stops the loop and shows a message.
        val backendError = throwable as? AuthError.Backend
        if (backendError != null) {
            return when (backendError.code) {
                // Not scanned yet: keep polling.
                "000003" -> {
                    current.copy(
                        isLoading = false,
                        isPolling = true,
                        message = "请在手机 App 中打开 添加设备 扫码。"
                    )
                }

                // Ticket expired: fetch a new one.
                "000002" -> {
                    // This launches a separate ticket request. Setting isPolling false below ends
                    // the current loop, and the new ticket starts its own.
                    requestPairingTicket()
                    current.copy(
                        isLoading = false,
                        isPolling = false,
                        message = "二维码已失效，正在刷新。"
                    )
                }

                else -> {
                    current.copy(
                        isLoading = false,
                        isPolling = false,
                        message = backendError.message
                    )
                }
            }
        }

        return current.copy(
            isLoading = false,
            isPolling = false,
            message = throwable.toMessage()
        )
    }

    /**
     * A null or blank exception message falls back to a generic text.
     */
    private fun Throwable.toMessage(): String = message?.takeIf { it.isNotBlank() } ?: "请求失败。"

    private suspend inline fun <T> runSuspendCatching(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown so that cancelling a job, for example through stopPolling,
            // really stops the coroutine instead of being turned into a failure state.
            throw throwable
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
    }
}
