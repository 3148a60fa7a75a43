/*
 * Runs the app's self-update flow and publishes each step through one StateFlow of UI state.
 * checkForUpdate fetches the latest release on the IO dispatcher, compares it with the build's
 * version code and stores the release in state. downloadAndInstall then reads that stored release,
 * downloads the APK with its expected hash and size while reporting progress, and hands the file
 * to the installer. Both methods share the one MutableStateFlow, whose status also keeps new runs
 * from starting while work is in progress, so a check must store a release before a download can
 * start.
 */
package com.melmenix.dinoxwear.update

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melmenix.dinoxwear.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WearUpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val client = WearUpdateClient()
    private val installer = WearUpdateInstaller(application)
    /**
     * The installed version, which checkForUpdate also passes to decide().
     */
    private val _state = MutableStateFlow(
        WearUpdateUiState(currentVersion = BuildConfig.VERSION_NAME, currentVersionCode = BuildConfig.VERSION_CODE)
    )
    /**
     * Read-only view for the UI; every write goes through _state.update, which copies the previous
     * state.
     */
    val state: StateFlow<WearUpdateUiState> = _state.asStateFlow()

    /**
     * Returns early while a check, download or install is in progress, so repeated taps don't
     * start parallel jobs; any other status allows a new check.
     */
    fun checkForUpdate() {
        if (_state.value.status == WearUpdateCheckStatus.Checking ||
            _state.value.status == WearUpdateCheckStatus.Downloading ||
            _state.value.status == WearUpdateCheckStatus.Installing
        ) {
            return
        }
        viewModelScope.launch {
            // Resetting progress to null hides any bar left over from an earlier download.
            _state.update {
                it.copy(
                    status = WearUpdateCheckStatus.Checking,
                    message = "正在检查更新…",
                    progress = null
                )
            }
            try {
                // Any exception from the fetch skips to the catch below and becomes a Failed
                // status.
                val remote = withContext(Dispatchers.IO) { client.fetchLatest() }
                // decide() runs before the null check, so it must accept a null remote.
                val decision = client.decide(remote, BuildConfig.VERSION_CODE)
                if (remote == null) {
                    // A null result counts as up to date, not as a failure, and clears the stored
                    // remote, so downloadAndInstall then returns without doing anything.
                    _state.update {
                        it.copy(
                            status = WearUpdateCheckStatus.UpToDate,
                            remote = null,
                            message = "暂无发布索引"
                        )
                    }
                } else if (decision.hasUpdate) {
                    // Only the first note is shown; version "1.2.0" with notes ["Fix sync"] gives
                    // "发现新版本 1.2.0：Fix sync", while blank or missing notes give just the version.
                    val notes = remote.notes.firstOrNull().orEmpty()
                    _state.update {
                        it.copy(
                            status = WearUpdateCheckStatus.UpdateAvailable,
                            remote = remote,
                            message = "发现新版本 ${remote.version}${if (notes.isNotBlank()) "：$notes" else ""}"
                        )
                    }
                } else {
                    _state.update {
                        it.copy(
                            status = WearUpdateCheckStatus.UpToDate,
                            remote = remote,
                            message = "已是最新版本 ${remote.version}"
                        )
                    }
                }
            } catch (e: Exception) {
                // Progress is left as it was, and the Failed status lets a later check run again.
                _state.update {
                    it.copy(
                        status = WearUpdateCheckStatus.Failed,
                        message = e.message ?: "检查更新失败"
                    )
                }
            }
        }
    }

    fun downloadAndInstall() {
        // Needs a release stored by an earlier check; without one this returns silently.
        val remote = _state.value.remote ?: return
        if (_state.value.status == WearUpdateCheckStatus.Downloading ||
            _state.value.status == WearUpdateCheckStatus.Installing
        ) {
            return
        }
        // Without the unknown-apps install permission, the flow stops as Failed and opens the
        // settings screen; the user must call this again after granting it.
        if (!installer.canRequestPackageInstalls()) {
            _state.update {
                it.copy(
                    status = WearUpdateCheckStatus.Failed,
                    message = "请先允许安装未知应用"
                )
            }
            val intent = installer.createUnknownSourcesSettingsIntent()
            getApplication<Application>().startActivity(intent)
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    status = WearUpdateCheckStatus.Downloading,
                    message = "正在下载…",
                    progress = 0f
                )
            }
            try {
                val apk = withContext(Dispatchers.IO) {
                    installer.downloadApk(
                        url = remote.downloadUrl,
                        expectedSha256 = remote.sha256,
                        expectedSizeBytes = remote.sizeBytes
                    ) { fraction ->
                        _state.update {
                            // Called from the IO context; toInt truncates, so a fraction of 0.999
                            // shows as 99%.
                            it.copy(
                                message = "正在下载… ${(fraction * 100).toInt()}%",
                                progress = fraction
                            )
                        }
                    }
                }
                _state.update {
                    it.copy(
                        status = WearUpdateCheckStatus.Installing,
                        message = "正在打开安装器…",
                        progress = 1f
                    )
                }
                installer.installApk(apk)
                // After installApk returns, the status goes back to UpdateAvailable rather than to
                // a finished state, so the user can start the download again.
                _state.update {
                    it.copy(
                        status = WearUpdateCheckStatus.UpdateAvailable,
                        message = "请在系统安装页完成更新"
                    )
                }
            } catch (e: Exception) {
                // Clearing progress keeps a failed download from leaving a partial bar.
                _state.update {
                    it.copy(
                        status = WearUpdateCheckStatus.Failed,
                        message = e.message ?: "下载或安装失败",
                        progress = null
                    )
                }
            }
        }
    }
}
