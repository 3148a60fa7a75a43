/*
 * Drives a watch voice-note screen: it records audio to a file, saves it in local history and
 * uploads queued recordings one at a time. It exposes the screen state, the history and the banner
 * text as StateFlows. The surface moves Home → Recording → Processing → Result and back to Home,
 * and each entry point checks the current surface first. A single worker coroutine claims pending
 * items from historyStore until none remain, a retryable failure can't be retried now, or the
 * network drops. foregroundUploadItemId marks the one upload whose outcome is shown on screen, and
 * every persisted change reloads the whole history so _history mirrors the store.
 */
package com.melmenix.dinoxwear.storage

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melmenix.dinoxwear.app.AppConfig
import com.melmenix.dinoxwear.auth.DeviceIdentityProvider
import com.melmenix.dinoxwear.auth.SessionStore
import com.melmenix.dinoxwear.media.AudioRecorderController
import com.melmenix.dinoxwear.media.Feedback
import com.melmenix.dinoxwear.media.LocalAudioPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VoiceCaptureViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)
    private val deviceIdentityProvider = DeviceIdentityProvider(application, sessionStore)
    internal val historyStore = RecordingHistoryStore(application)
    private val uploadClient = VoiceNoteUploadClient()
    internal val recorder = AudioRecorderController(application)
    private val feedback = Feedback(application)
    private val player = LocalAudioPlayer()
    private val networkMonitor = NetworkReachabilityMonitor(application)
    private val retryPolicy = UploadRetryPolicy.DEFAULT

    private val _surface = MutableStateFlow<VoiceSurface>(VoiceSurface.Home)
    val surface: StateFlow<VoiceSurface> = _surface.asStateFlow()

    private val _history = MutableStateFlow<List<VoiceHistoryItem>>(emptyList())
    val history: StateFlow<List<VoiceHistoryItem>> = _history.asStateFlow()

    private val _bannerMessage = MutableStateFlow<String?>(null)
    val bannerMessage: StateFlow<String?> = _bannerMessage.asStateFlow()
    val activePlaybackItemId: StateFlow<String?> = player.activeItemId

    /**
     * Counts every item not yet uploaded, including FAILED ones that only a manual retry requeues.
     * It is computed from the history snapshot on each read, so it is not observable on its own.
     */
    val pendingCount: Int
        get() = history.value.count {
            it.status == VoiceUploadStatus.PENDING ||
                it.status == VoiceUploadStatus.UPLOADING ||
                it.status == VoiceUploadStatus.FAILED
        }

    /**
     * Never reset, so the network monitor and the resume of interrupted uploads run once per
     * ViewModel.
     */
    private var didLoad = false
    private var recordingJob: Job? = null
    private var uploadWorkerJob: Job? = null
    /**
     * Id of the upload whose outcome the screen is waiting for. It is cleared when that upload
     * ends in a Result, either online or offline.
     */
    private var foregroundUploadItemId: String? = null

    fun loadIfNeeded() {
        if (didLoad) {
            return
        }
        didLoad = true
        // Each monitor callback tries to start the worker. startUploadWorker returns early while
        // one is active, so repeated callbacks never run two workers.
        networkMonitor.start {
            viewModelScope.launch {
                startUploadWorker()
            }
        }
        // The history loads first, then interrupted uploads are requeued and the worker starts,
        // because these run in order inside the same coroutine.
        viewModelScope.launch {
            reloadHistoryInternal()
            resumePendingUploads()
        }
    }

    fun reloadHistory() {
        viewModelScope.launch {
            reloadHistoryInternal()
        }
    }

    fun onMicrophonePermissionDenied() {
        _bannerMessage.value = "请先允许手表使用麦克风。"
    }

    fun startRecording() {
        // The check runs before the launch, and the surface only becomes Recording once the
        // recorder has started.
        if (_surface.value !is VoiceSurface.Home) {
            return
        }
        viewModelScope.launch {
            // A failure in creating the file, starting the recorder or giving feedback becomes
            // banner text, and the surface stays Home.
            val result = runCatching {
                val file = withContext(Dispatchers.IO) { historyStore.createRecordingFile() }
                withContext(Dispatchers.IO) { recorder.startRecording(file) }
                feedback.recordingStarted()
                ActiveRecording(
                    file = file,
                    startedAtEpochMillis = System.currentTimeMillis(),
                    elapsedSeconds = 0.0,
                )
            }
            result
                .onSuccess { activeRecording ->
                    _surface.value = VoiceSurface.Recording(activeRecording)
                    // The ticker replaces elapsedSeconds, which starts at 0, every 250 ms.
                    startRecordingTicker()
                }
                .onFailure { error ->
                    _bannerMessage.value = error.message ?: "录音器启动失败。"
                }
        }
    }

    fun startQuickRecording() {
        _bannerMessage.value = null
        // From Result the surface is reset to Home first, so the guard in startRecording lets the
        // new recording start.
        when (_surface.value) {
            VoiceSurface.Home -> startRecording()
            is VoiceSurface.Result -> {
                _surface.value = VoiceSurface.Home
                startRecording()
            }
            is VoiceSurface.Recording -> {
                _bannerMessage.value = "正在录音中。"
            }
            is VoiceSurface.Processing -> {
                _bannerMessage.value = "录音正在上传。"
            }
        }
    }

    fun togglePause() {
        // Does nothing unless recording. The recorder is paused or resumed before the flag in the
        // surface state flips, so both stay in step.
        val active = (_surface.value as? VoiceSurface.Recording)?.value ?: return
        if (active.isPaused) {
            recorder.resume()
        } else {
            recorder.pause()
        }
        _surface.value = VoiceSurface.Recording(active.copy(isPaused = !active.isPaused))
    }

    fun stopRecording() {
        val active = (_surface.value as? VoiceSurface.Recording)?.value ?: return
        // The ticker is cancelled first so that it can't write a Recording surface over the
        // Processing one set below.
        recordingJob?.cancel()
        viewModelScope.launch {
            runCatching {
                feedback.recordingStopped()
                val duration = withContext(Dispatchers.IO) { recorder.stopRecording() }
                val item = withContext(Dispatchers.IO) { historyStore.addHistoryItem(active.file, duration) }
                // The saved item goes first, and any entry with the same id is dropped, so the
                // list holds no duplicates.
                val next = listOf(item) + history.value.filter { it.id != item.id }
                _history.value = next
                _surface.value = VoiceSurface.Processing(item)
                item
            }.onSuccess { item ->
                enqueueUpload(item, foreground = true)
            }.onFailure {
                // Any failure while stopping the recorder or saving returns to Home, and the
                // upload is skipped.
                _surface.value = VoiceSurface.Home
                _bannerMessage.value = "录音保存失败。"
            }
        }
    }

    /**
     * Runs from any surface. The surface goes Home at once while the recorder is cancelled in the
     * background on IO.
     */
    fun cancelRecording() {
        recordingJob?.cancel()
        feedback.recordingCancelled()
        viewModelScope.launch(Dispatchers.IO) {
            recorder.cancelRecording()
        }
        _surface.value = VoiceSurface.Home
    }

    fun finishResult() {
        _bannerMessage.value = null
        _surface.value = VoiceSurface.Home
    }

    /**
     * Items already UPLOADED are ignored. An item that is uploading now only becomes the
     * foreground one, so its running upload ends in a Result on screen.
     */
    fun retryUpload(itemId: String) {
        val item = history.value.firstOrNull { it.id == itemId } ?: return
        if (item.status == VoiceUploadStatus.UPLOADED) {
            return
        }
        if (item.status == VoiceUploadStatus.UPLOADING) {
            _bannerMessage.value = "这条录音正在上传。"
            foregroundUploadItemId = item.id
            _surface.value = VoiceSurface.Processing(item)
            return
        }
        foregroundUploadItemId = item.id
        viewModelScope.launch {
            // Resetting retryCount to 0 gives the retry policy a fresh start, for example after
            // three failed attempts.
            persistHistoryItem(item.copy(status = VoiceUploadStatus.PENDING, errorMessage = null, retryCount = 0))
            startUploadWorker()
        }
    }

    fun togglePlayback(itemId: String) {
        val item = history.value.firstOrNull { it.id == itemId } ?: return
        runCatching {
            // Audio paths resolve against the parent of the audio root directory. A missing parent
            // throws here and is reported through the banner.
            val root = historyStore.audioRootDirectory().parentFile!!
            player.toggle(item.id, item.localFile(root))
        }.onFailure {
            _bannerMessage.value = "本地录音无法播放。"
            player.stop()
        }
    }

    fun stopPlayback() {
        player.stop()
    }

    private fun startRecordingTicker() {
        recordingJob?.cancel()
        // Polls the recorder every 250 ms and stops once the surface leaves Recording.
        recordingJob = viewModelScope.launch {
            while (true) {
                delay(250)
                val active = (_surface.value as? VoiceSurface.Recording)?.value ?: break
                val elapsed = recorder.currentTimeSeconds()
                // Recordings are capped at 25 minutes and saved automatically.
                if (elapsed >= AppConfig.maxRecordingDurationSeconds) {
                    _bannerMessage.value = "已达到最长录音时长，已自动保存。"
                    stopRecording()
                    break
                }
                _surface.value = VoiceSurface.Recording(
                    active.copy(
                        elapsedSeconds = elapsed.coerceAtLeast(0.0),
                    ),
                )
            }
        }
    }

    private fun resumePendingUploads() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The store is asked to requeue interrupted uploads before the history is reread
                // and the worker starts.
                historyStore.requeueInterruptedUploads()
            }
            val rehydrated = withContext(Dispatchers.IO) {
                historyStore.loadHistory()
            }
            _history.value = rehydrated
            startUploadWorker()
        }
    }

    /**
     * The item itself is not handed to the worker. The worker picks it up from the store through
     * claimNextPendingUpload.
     */
    private fun enqueueUpload(item: VoiceHistoryItem, foreground: Boolean) {
        if (foreground) {
            foregroundUploadItemId = item.id
        }
        startUploadWorker()
    }

    internal fun startUploadWorker() {
        if (uploadWorkerJob?.isActive == true) {
            return
        }
        uploadWorkerJob = viewModelScope.launch {
            // When offline at start, nothing is uploaded, and only a foreground item gets its
            // offline Result.
            if (!networkMonitor.isConnected()) {
                finishForegroundUploadOffline()
                return@launch
            }

            while (true) {
                val item = withContext(Dispatchers.IO) {
                    historyStore.claimNextPendingUpload()
                } ?: break

                // The history is reloaded after each claim so that the list shows the state the
                // store recorded for the claimed item.
                val refreshed = withContext(Dispatchers.IO) {
                    historyStore.loadHistory()
                }
                _history.value = refreshed
                val shouldContinue = uploadClaimedItem(item)
                if (!shouldContinue) {
                    break
                }
                // Connectivity is checked between items, so a drop stops the queue after the
                // current upload.
                if (!networkMonitor.isConnected()) {
                    finishForegroundUploadOffline()
                    break
                }
            }
        }
    }

    private suspend fun finishForegroundUploadOffline() {
        val itemId = foregroundUploadItemId ?: return
        val message = "已存本地，联网后自动同步"
        // The item is reread from the store rather than taken from memory, since the worker may
        // have changed its status. A missing item sends the surface Home.
        val item = withContext(Dispatchers.IO) { historyStore.loadHistory() }
            .firstOrNull { it.id == itemId }
        foregroundUploadItemId = null
        if (item == null) {
            _surface.value = VoiceSurface.Home
            return
        }
        val pendingItem = if (
            item.status == VoiceUploadStatus.UPLOADING ||
            item.status == VoiceUploadStatus.PENDING
        ) {
            item.copy(status = VoiceUploadStatus.PENDING, errorMessage = message)
        } else {
            item
        }
        // Data-class equality means only an item whose status was rewritten to PENDING is saved
        // again.
        if (pendingItem != item) {
            persistHistoryItem(pendingItem)
        }
        _surface.value = VoiceSurface.Result(
            item = pendingItem,
            success = false,
            message = message,
        )
    }

    /**
     * Returns whether the worker should claim the next item.
     */
    private suspend fun uploadClaimedItem(item: VoiceHistoryItem): Boolean {
        // Processing is shown if this upload is the foreground one at claim time. Its outcome is
        // checked again when it ends, so a retryUpload made mid-upload still gets its Result.
        val isForeground = foregroundUploadItemId == item.id
        if (isForeground) {
            _surface.value = VoiceSurface.Processing(item)
        }

        val result = runCatching {
            val session = withContext(Dispatchers.IO) { sessionStore.currentSession() }
                ?: throw VoiceError.NoSession
            val deviceId = withContext(Dispatchers.IO) { deviceIdentityProvider.currentDeviceId() }
            withContext(Dispatchers.IO) {
                val root = historyStore.audioRootDirectory().parentFile!!
                uploadClient.uploadVoiceNote(item, item.localFile(root), session, deviceId)
            }
        }

        // On success the item is stored as UPLOADED with the remote note id and a retryCount of 0.
        // Only a foreground item also moves the screen to a success Result.
        return result.fold(
            onSuccess = { response ->
                val uploaded = item.copy(
                    status = VoiceUploadStatus.UPLOADED,
                    remoteNoteId = response.noteId,
                    uploadedAtEpochMillis = System.currentTimeMillis(),
                    errorMessage = null,
                    retryCount = 0,
                )
                persistHistoryItem(uploaded)
                if (foregroundUploadItemId == item.id) {
                    foregroundUploadItemId = null
                    feedback.uploadSucceeded()
                    _surface.value = VoiceSurface.Result(
                        item = uploaded,
                        success = true,
                        message = "已发送到 Dinox",
                    )
                }
                true
            },
            onFailure = { error ->
                handleUploadFailure(item, foregroundUploadItemId == item.id, error)
            },
        )
    }

    /**
     * Example: an item with retryCount 2 hits a network error, so nextRetryCount is 3. If the
     * policy allows 3 and the device is online, the item is saved as PENDING with count 3, the
     * worker waits delaySeconds(3) and then claims again. Otherwise a retryable item stays PENDING
     * with the offline message, and a permanent one becomes FAILED with the error's message.
     */
    private suspend fun handleUploadFailure(
        item: VoiceHistoryItem,
        isForeground: Boolean,
        error: Throwable,
    ): Boolean {
        val retryable = isRetryableError(error)
        val nextRetryCount = item.retryCount + 1
        val canRetry = retryable &&
            retryPolicy.shouldRetry(nextRetryCount) &&
            networkMonitor.isConnected()
        if (!canRetry) {
            val message = if (retryable) {
                "已存本地，联网后自动同步"
            } else {
                error.message ?: "上传失败。"
            }
            val failed = item.copy(
                status = if (retryable) VoiceUploadStatus.PENDING else VoiceUploadStatus.FAILED,
                errorMessage = message,
            )
            persistHistoryItem(failed)
            if (isForeground) {
                foregroundUploadItemId = null
                feedback.uploadFailed()
                // The stored errorMessage keeps the error's own text, but a foreground permanent
                // failure shows a generic retry-later message.
                _surface.value = VoiceSurface.Result(
                    item = failed,
                    success = false,
                    message = if (retryable) message else "同步失败，请稍后重试",
                )
            }
            // Retryable items stay queued and stop the worker; permanent failures let it move on.
            return !retryable
        }

        val delaySeconds = retryPolicy.delaySeconds(nextRetryCount)
        val pending = item.copy(
            status = VoiceUploadStatus.PENDING,
            errorMessage = null,
            retryCount = nextRetryCount,
        )
        persistHistoryItem(pending)
        if (isForeground) {
            _surface.value = VoiceSurface.Processing(pending)
        }
        // The backoff runs inside the worker, so the whole queue waits. For example, 1.5 seconds
        // becomes 1500 ms.
        delay((delaySeconds * 1000).toLong())
        return true
    }

    /**
     * Only ClientError, NoSession and FileMissing count as permanent. Every other throwable,
     * including unexpected ones, is treated as retryable.
     */
    private fun isRetryableError(error: Throwable): Boolean {
        if (error is VoiceError.ClientError) {
            return false
        }
        if (error is VoiceError.NoSession) {
            return false
        }
        if (error is VoiceError.FileMissing) {
            return false
        }
        return true
    }

    /**
     * The item is upserted, then the full history is reread, so _history always reflects the store
     * after a write.
     */
    private suspend fun persistHistoryItem(item: VoiceHistoryItem) {
        withContext(Dispatchers.IO) {
            historyStore.upsert(item)
        }
        _history.value = withContext(Dispatchers.IO) {
            historyStore.loadHistory()
        }
    }

    private suspend fun reloadHistoryInternal() {
        runCatching {
            withContext(Dispatchers.IO) { historyStore.loadHistory() }
        }.onSuccess {
            _history.value = it
        }.onFailure {
            // A failed read clears the list and shows a banner instead of keeping stale entries.
            _history.value = emptyList()
            _bannerMessage.value = "本地录音历史读取失败。"
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The monitor is stopped so that its callback no longer tries to start the upload worker.
        networkMonitor.stop()
        // Releases the microphone and the player; an unsaved recording is dropped with its file.
        recorder.cancelRecording()
        player.stop()
    }
}
