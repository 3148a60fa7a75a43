package com.melmenix.dinoxwear

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.melmenix.dinoxwear.auth.AuthSession
import com.melmenix.dinoxwear.media.AudioRecorderController
import com.melmenix.dinoxwear.media.LocalAudioPlayer
import com.melmenix.dinoxwear.storage.RecordingHistoryStore
import com.melmenix.dinoxwear.storage.VoiceHistoryItem
import com.melmenix.dinoxwear.storage.VoiceUploadStatus
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.MicrophoneStub

@RunWith(AndroidJUnit4::class)
class HistoryTest : AppTest() {
    private val store by lazy { RecordingHistoryStore(app) }
    private val quickRecord by lazy { Intent(Intent.ACTION_VIEW, Uri.parse("dinoxwear://quick-record"), app, MainActivity::class.java) }

    private fun clickNth(text: String, index: Int) =
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test
    fun historyListsNewestFirstPlaysStopsAndDropsOldItems() {
        val oldAudio = store.createRecordingFile().apply { writeText("old") }
        store.upsert(
            VoiceHistoryItem(
                id = "old", createdAtEpochMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31),
                durationSeconds = 1.0, localFileName = oldAudio.name, status = VoiceUploadStatus.UPLOADED,
            ),
        )
        val failed = store.addHistoryItem(store.createRecordingFile().apply { writeText("not audio") }, 65.0)
        store.update(failed.copy(status = VoiceUploadStatus.FAILED, errorMessage = "录音上传被拒绝（HTTP 403）。"))
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("录音")
        click("停止并发送")
        click("回到首页")
        click("历史记录")
        waitForText("待同步 1 条")
        waitForText("录音上传被拒绝（HTTP 403）。")
        waitForText("01:05", substring = true)
        val uploadedTop = compose.onNodeWithText("已上传").fetchSemanticsNode().boundsInRoot.top
        assertTrue(uploadedTop < compose.onNodeWithText("上传失败").fetchSemanticsNode().boundsInRoot.top)
        assertFalse(oldAudio.exists())

        clickNth("播放", 0)
        click("停止播放")
        clickNth("播放", 0)
        waitForText("停止播放")
        click("返回")
        click("历史记录")
        waitFor { compose.onAllNodesWithText("播放").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun unplayableItemsShowTheBannerAndRetryUploadsAgain() {
        val failed = store.addHistoryItem(store.createRecordingFile().apply { writeText("not audio") }, 2.0)
        store.update(failed.copy(status = VoiceUploadStatus.FAILED))
        signIn()
        click("历史记录")
        click("播放")
        waitForText("本地录音无法播放。")
        click("重新上传")
        waitForText("待同步 0 条")
        assertEquals(VoiceUploadStatus.UPLOADED, store.loadHistory().single().status)
    }

    @Test
    fun retryingAnItemWhileItUploadsShowsItsResult() {
        store.addHistoryItem(store.createRecordingFile().apply { writeText("audio") }, 2.0)
        val upload = backend.holdNext("api/openapi/wear/voice/input")
        signIn()
        click("历史记录")
        waitForText("上传中")
        click("重新上传")
        waitForText("这条录音正在上传。")
        upload.countDown()
        click("返回")
        waitForText("已发送到 Dinox")
    }

    @Test
    fun quickRecordLinkRecordsAtLaunchAndWhileRunning() {
        runBlocking { sessionStore.saveSession(AuthSession(backend.issueToken(), null, null)) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val scenario = launch(quickRecord)
        waitForText("正在录音")
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(quickRecord)) }
        waitForText("正在录音中。")
        click("取消")
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(quickRecord)) }
        answerMicrophone(granted = true)
        waitForText("正在录音")
    }

    @Test
    fun recorderLeavesPausesOutAndPlayerTogglesOrSkipsMissingFiles() {
        val file = store.createRecordingFile()
        val recorder = AudioRecorderController(app)
        recorder.startRecording(file)
        ShadowSystemClock.advanceBy(10, TimeUnit.SECONDS)
        recorder.pause()
        ShadowSystemClock.advanceBy(5, TimeUnit.SECONDS)
        recorder.resume()
        ShadowSystemClock.advanceBy(3, TimeUnit.SECONDS)
        assertEquals(13.0, recorder.stopRecording(), 0.01)
        assertTrue(runCatching { recorder.startRecording(File(file.parentFile, "gone/x.m4a")) }.isFailure)
        assertTrue(MicrophoneStub.holders.isEmpty())

        val player = LocalAudioPlayer()
        player.toggle("a", File(file.parentFile, "missing.m4a"))
        assertNull(player.activeItemId.value)
        player.toggle("a", file)
        assertEquals("a", player.activeItemId.value)
        player.toggle("a", file)
        assertNull(player.activeItemId.value)

        val item = VoiceHistoryItem(id = "d", createdAtEpochMillis = 0, durationSeconds = 125.9, localFileName = "", status = VoiceUploadStatus.PENDING)
        assertEquals(listOf("02:05", "00:00", "61:40"), listOf(125.9, -3.0, 3700.0).map { item.copy(durationSeconds = it).displayDuration })
        assertTrue(SystemClock.elapsedRealtime() > 0)
    }
}
