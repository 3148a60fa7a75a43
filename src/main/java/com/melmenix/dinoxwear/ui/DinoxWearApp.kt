package com.melmenix.dinoxwear.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipColors
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import androidx.wear.compose.navigation.SwipeDismissableNavHost
import androidx.wear.compose.navigation.composable
import androidx.wear.compose.navigation.rememberSwipeDismissableNavController
import com.melmenix.dinoxwear.R
import com.melmenix.dinoxwear.app.AppConfig
import com.melmenix.dinoxwear.app.QuickRecordLauncher
import com.melmenix.dinoxwear.auth.AuthUiState
import com.melmenix.dinoxwear.auth.AuthViewModel
import com.melmenix.dinoxwear.auth.AuthenticatedUiState
import com.melmenix.dinoxwear.auth.PairingUiState
import com.melmenix.dinoxwear.auth.toEpochMillis
import com.melmenix.dinoxwear.storage.VoiceCaptureViewModel
import com.melmenix.dinoxwear.storage.VoiceHistoryItem
import com.melmenix.dinoxwear.storage.VoiceUploadStatus
import com.melmenix.dinoxwear.update.WearUpdateUiState
import kotlinx.coroutines.delay

@Composable
fun DinoxWearApp() {
    val authViewModel: AuthViewModel = viewModel()
    val voiceViewModel: VoiceCaptureViewModel = viewModel()
    val authState by authViewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { bootstrapAndLoad(authViewModel, voiceViewModel) }

    MaterialTheme {
        when (val state = authState) {
            AuthUiState.Idle, AuthUiState.Loading -> LoadingScreen()
            is AuthUiState.Pairing -> PairingScreen(state.value, remember(authViewModel) { PairingTicketRequest(authViewModel) })
            is AuthUiState.Failed -> FailedScreen(state.message, remember(authViewModel) { PairingTicketRetry(authViewModel) })
            is AuthUiState.Authenticated -> AuthenticatedRoot(state.value, authViewModel, voiceViewModel)
        }
    }
}

internal fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

@Composable
private fun AuthenticatedRoot(
    authenticated: AuthenticatedUiState,
    authViewModel: AuthViewModel,
    voiceViewModel: VoiceCaptureViewModel,
) {
    val context = LocalContext.current
    val navController = rememberSwipeDismissableNavController()
    val surface = voiceViewModel.surface.collectAsStateWithLifecycle()
    val history = voiceViewModel.history.collectAsStateWithLifecycle()
    val playingItemId = voiceViewModel.activePlaybackItemId.collectAsStateWithLifecycle()
    val banner = voiceViewModel.bannerMessage.collectAsStateWithLifecycle()
    val pendingQuickRecord = remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val quick = pendingQuickRecord.value
        pendingQuickRecord.value = false
        when {
            !granted -> voiceViewModel.onMicrophonePermissionDenied()
            quick -> voiceViewModel.startQuickRecording()
            else -> voiceViewModel.startRecording()
        }
    }
    LaunchedEffect(navController) {
        QuickRecordLauncher.events.collect(
            QuickRecordCollector(voiceViewModel, navController, permissionLauncher, context, pendingQuickRecord),
        )
    }
    val home = remember(voiceViewModel, navController) {
        VoiceSurfaceContent(context, voiceViewModel, permissionLauncher, navController, surface)
    }
    val historyDestination = remember(voiceViewModel, navController) {
        HistoryDestination(voiceViewModel, navController, history, playingItemId)
    }
    // Read inside the destination, so settings follows the profile once it has loaded.
    val account = rememberUpdatedState(authenticated)
    val onSignOut = remember(authViewModel) { SignOutAction(authViewModel) }

    SwipeDismissableNavHost(navController = navController, startDestination = "home") {
        composable("home") { entry -> WithBanner(banner.value) { home(entry, currentComposer, 0) } }
        composable("history") { entry -> WithBanner(banner.value) { historyDestination(entry) } }
        composable("settings") { entry ->
            SettingsDestination(
                username = account.value.userProfile?.username.orEmpty(),
                notice = account.value.errorMessage.orEmpty(),
                onSignOut = onSignOut,
                onSupport = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.supportUrl))) },
                onPrivacy = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyPolicyUrl))) },
                navController = navController,
                banner = banner,
            )(entry)
        }
    }
}

@Composable
private fun LoadingScreen() {
    WatchColumn(centered = true) {
        CircularProgressIndicator(indicatorColor = WatchPalette.Primary)
        Text("正在加载…", color = WatchPalette.NoticeText)
    }
}

@Composable
private fun PairingScreen(state: PairingUiState, onRefresh: () -> Unit) {
    val ticket = state.pairingTicket
    val qrCode = remember(ticket.qrContent) { buildPairingQrBitmap(ticket.qrContent, 240).asImageBitmap() }
    val expireAtMillis = remember(ticket.expireAt) { ticket.expireAt.toEpochMillis() }
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(ticket) {
        while (true) {
            nowMillis = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val status = PairingStatus(
        text = if (state.isLoading) "正在获取二维码…" else state.message ?: "等待手机确认…",
        color = if (state.isPolling || state.isLoading) WatchPalette.NoticeText else WatchPalette.Record,
        helper = formatRemainingLabel(expireAtMillis, nowMillis),
        showRefresh = !state.isLoading,
        refreshTitle = "刷新二维码",
    )
    val refreshLabel = remember(status) { PairingStatusLabel(status) }
    WatchColumn {
        Image(qrCode, contentDescription = "配对二维码", modifier = Modifier.size(110.dp))
        status.helper?.let { Text(it, color = WatchPalette.NoticeText) }
        Text(status.text, color = status.color, textAlign = TextAlign.Center)
        if (status.showRefresh) {
            Chip(
                onClick = onRefresh,
                label = { refreshLabel(this) },
                modifier = Modifier.fillMaxWidth(),
                colors = primaryChipColors(),
            )
        }
    }
}

@Composable
private fun FailedScreen(message: String, onRetry: () -> Unit) {
    WatchColumn(centered = true) {
        Text(message, color = WatchPalette.NoticeText, textAlign = TextAlign.Center)
        ActionChip("重试", onRetry, primaryChipColors())
    }
}

internal fun HomeScreen(
    onStartRecording: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit,
    composer: Composer,
    changed: Int,
) = composeScreen(composer, changed) {
    WatchColumn {
        Image(painterResource(R.drawable.dinox_logo), contentDescription = "Dinox", modifier = Modifier.size(40.dp))
        Button(
            onClick = onStartRecording,
            modifier = Modifier.size(ButtonDefaults.LargeButtonSize),
            colors = ButtonDefaults.primaryButtonColors(backgroundColor = WatchPalette.Record, contentColor = WatchPalette.Icon),
        ) { Text("录音") }
        ActionChip("历史记录", onOpenHistory)
        ActionChip("设置", onOpenSettings)
    }
}

internal fun RecordingScreen(
    elapsedSeconds: Double,
    paused: Boolean,
    onStop: () -> Unit,
    onTogglePause: () -> Unit,
    onCancel: () -> Unit,
    composer: Composer,
    changed: Int,
) = composeScreen(composer, changed) {
    WatchColumn(centered = true) {
        Text(if (paused) "已暂停" else "正在录音", color = if (paused) WatchPalette.NoticeText else WatchPalette.Record)
        Text(formatElapsed(elapsedSeconds), style = MaterialTheme.typography.display3, color = WatchPalette.Icon)
        ActionChip("停止并发送", onStop, primaryChipColors())
        ActionChip(if (paused) "继续" else "暂停", onTogglePause)
        ActionChip("取消", onCancel)
    }
}

internal fun ProcessingScreen(item: VoiceHistoryItem, composer: Composer, changed: Int) = composeScreen(composer, changed) {
    WatchColumn(centered = true) {
        CircularProgressIndicator(indicatorColor = WatchPalette.Primary)
        Text("正在上传…", color = WatchPalette.NoticeText)
        remember(item) { ProcessingItemText(item) }(this)
    }
}

internal fun ResultScreen(
    item: VoiceHistoryItem,
    success: Boolean,
    message: String,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    composer: Composer,
    changed: Int,
) = composeScreen(composer, changed) {
    WatchColumn(centered = true) {
        Text(message, color = if (success) WatchPalette.Primary else WatchPalette.NoticeText, textAlign = TextAlign.Center)
        remember(item) { ProcessingItemText(item) }(this)
        Button(
            onClick = onPrimary,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.primaryButtonColors(backgroundColor = WatchPalette.Primary, contentColor = WatchPalette.PrimaryText),
            shape = RoundedCornerShape(50),
        ) { ResultButtonLabel(success) }
        ActionChip("完成", onSecondary)
    }
}

@Composable
fun HistoryScreen(
    items: List<VoiceHistoryItem>,
    pendingCount: Int,
    playingItemId: String?,
    onPlayItem: (String) -> Unit,
    onRetryUpload: (String) -> Unit,
    onBack: () -> Unit,
) {
    WatchColumn {
        Text("历史记录", style = MaterialTheme.typography.title3, color = WatchPalette.Icon)
        Text("待同步 $pendingCount 条", color = WatchPalette.NoticeText)
        if (items.isEmpty()) {
            Text("暂无录音", color = WatchPalette.NoticeText)
        }
        items.forEach { item ->
            Column(
                Modifier.fillMaxWidth().background(WatchPalette.NoticeBackground, RoundedCornerShape(12.dp)).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("${item.createdAtText} · ${item.displayDuration}", color = WatchPalette.Icon)
                Text(statusText(item.status), color = WatchPalette.NoticeText)
                item.errorMessage?.let { Text(it, color = WatchPalette.Record) }
                ActionChip(if (item.id == playingItemId) "停止播放" else "播放", { onPlayItem(item.id) })
                if (item.status != VoiceUploadStatus.UPLOADED) {
                    ActionChip("重新上传", { onRetryUpload(item.id) })
                }
            }
        }
        ActionChip("返回", onBack)
    }
}

@Composable
fun SettingsScreen(
    username: String,
    notice: String,
    updateState: WearUpdateUiState,
    onCheckUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onSignOut: () -> Unit,
    onSupport: () -> Unit,
    onPrivacy: () -> Unit,
    onBack: () -> Unit,
) {
    WatchColumn {
        Text("设置", style = MaterialTheme.typography.title3, color = WatchPalette.Icon)
        Text(username, color = WatchPalette.Icon)
        if (notice.isNotBlank()) {
            Text(notice, color = WatchPalette.NoticeText, textAlign = TextAlign.Center)
        }
        Text("版本 ${updateState.currentVersion}（${updateState.currentVersionCode}）", color = WatchPalette.NoticeText)
        updateState.message?.let { Text(it, color = WatchPalette.NoticeText, textAlign = TextAlign.Center) }
        updateState.progress?.let { CircularProgressIndicator(progress = it, indicatorColor = WatchPalette.Primary) }
        ActionChip("检查更新", onCheckUpdate)
        if ((updateState.remote?.buildNumber ?: 0) > updateState.currentVersionCode) {
            ActionChip("下载并安装", onInstallUpdate, primaryChipColors())
        }
        ActionChip("支持", onSupport)
        ActionChip("隐私政策", onPrivacy)
        ActionChip("退出登录", onSignOut)
        ActionChip("返回", onBack)
    }
}

private fun statusText(status: VoiceUploadStatus): String = when (status) {
    VoiceUploadStatus.PENDING -> "待上传"
    VoiceUploadStatus.UPLOADING -> "上传中"
    VoiceUploadStatus.UPLOADED -> "已上传"
    VoiceUploadStatus.FAILED -> "上传失败"
}

/**
 * Runs a screen's composable body with the composer that VoiceSurfaceContent drives by hand.
 */
@Suppress("UNCHECKED_CAST")
private fun composeScreen(composer: Composer, changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, changed)
}

@Composable
private fun WatchColumn(
    centered: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(WatchPalette.BackgroundBrush).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp, if (centered) Alignment.CenterVertically else Alignment.Top),
        content = content,
    )
}

/** The voice banner (permission, recording and playback notices) over a destination. */
@Composable
private fun WithBanner(message: String?, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        content()
        if (message != null) {
            Text(
                message,
                modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp)
                    .background(WatchPalette.NoticeBackground, RoundedCornerShape(12.dp)).padding(8.dp),
                color = WatchPalette.NoticeText,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun ActionChip(label: String, onClick: () -> Unit, colors: ChipColors = ChipDefaults.secondaryChipColors()) {
    Chip(onClick = onClick, label = { Text(label) }, modifier = Modifier.fillMaxWidth(), colors = colors)
}

@Composable
private fun primaryChipColors(): ChipColors =
    ChipDefaults.primaryChipColors(backgroundColor = WatchPalette.Primary, contentColor = WatchPalette.PrimaryText)
