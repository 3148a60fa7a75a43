/*
 * Exercises recording and uploading voice notes: the record screen, the automatic stop at 25
 * minutes, the release of recorder and player, and how uploads succeed, fail, wait for the network
 * or retry. MicrophoneStub writes a short audio file when recording starts and tracks which
 * recorders hold the microphone. Time moves by idling Robolectric's main looper, and the network
 * goes off and on through the ConnectivityManager shadow and its registered callbacks.
 */
package com.melmenix.dinoxwear

import android.Manifest
import android.net.ConnectivityManager
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmenix.dinoxwear.auth.AuthSession
import com.melmenix.dinoxwear.storage.RecordingHistoryStore
import com.melmenix.dinoxwear.storage.UploadRetryPolicy
import com.melmenix.dinoxwear.storage.VoiceError
import com.melmenix.dinoxwear.storage.VoiceNoteUploadClient
import com.melmenix.dinoxwear.storage.VoiceHistoryItem
import com.melmenix.dinoxwear.storage.VoiceUploadStatus
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.MicrophoneStub

@RunWith(AndroidJUnit4::class)
class VoiceTest : AppTest() {
    private val store by lazy { RecordingHistoryStore(app) }
    private val manager get() = app.getSystemService(ConnectivityManager::class.java)!!
    private val connectivity get() = shadowOf(manager)

    private fun items(): List<VoiceHistoryItem> = store.loadHistory()

    private fun record() {
        // Granting the permission first lets the record tap go straight to recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("录音")
        waitForText("正在录音")
    }

    @Test
    fun recordingPausesResumesAndStopsIntoAPendingItemWhileOffline() {
        val network = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        try {
            signIn()
            record()
            // Idling the main looper for three seconds moves the recording clock to 00:03.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            waitForText("00:03")
            click("暂停")
            waitForText("已暂停")
            click("继续")
            click("停止并发送")
            waitForText("已存本地，联网后自动同步")
            val item = items().single()
            assertEquals(VoiceUploadStatus.PENDING, item.status)
            assertTrue(item.localFile(File(app.filesDir, "voice")).exists())
            assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(app.getSystemService(Vibrator::class.java)).effectId)
            click("完成")
            waitForText("录音")
        } finally {
            connectivity.setActiveNetworkInfo(network)
        }
    }

    @Test
    fun cancelDeletesTheFileAndDenialShowsTheBanner() {
        signIn()
        click("录音")
        // Denying the microphone must show the banner; record() then grants it and tries again.
        answerMicrophone(granted = false)
        waitForText("请先允许手表使用麦克风。")
        record()
        click("取消")
        waitForText("历史记录")
        assertTrue(File(app.filesDir, "voice/audio").listFiles()!!.isEmpty())
        assertTrue(items().isEmpty())
    }

    @Test
    fun recorderAndPlayerAreReleasedOnStopAndWhenTheAppCloses() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every MediaPlayer shadow that is made, so the player's state can be read after
        // the relaunch.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        signIn()
        record()
        click("停止并发送")
        click("回到首页")
        // An empty holder set means stopping released the recorder.
        assertTrue(MicrophoneStub.holders.isEmpty())
        click("历史记录")
        click("播放")
        waitForText("停止播放")
        // Relaunching during playback must leave the player in END, that is, released.
        launch()
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        waitForText("录音")
        record()
        launch()
        assertTrue(MicrophoneStub.holders.isEmpty())
        // Only one audio file is left, so the recording cut off by the relaunch keeps none.
        assertEquals(1, File(app.filesDir, "voice/audio").listFiles()!!.size)
    }

    @Test
    fun recordingSavesItselfAtTwentyFiveMinutes() {
        backend.failNext("api/openapi/wear/voice/input", status = 500)
        signIn()
        record()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25))
        waitForText("已达到最长录音时长，已自动保存。")
        // Twenty-five minutes is 1500 seconds, allowed one second either way.
        assertEquals(1500.0, items().single().durationSeconds, 1.0)
    }

    @Test
    fun uploadSucceedsThenAClientErrorFailsAndPrimaryRetries() {
        signIn()
        record()
        click("停止并发送")
        waitForText("已发送到 Dinox")
        val uploaded = items().single()
        assertEquals(VoiceUploadStatus.UPLOADED, uploaded.status)
        // The item's remote id must be the note id that the backend stored under its
        // clientUploadId.
        assertEquals(backend.uploads[uploaded.clientUploadId]!!.noteId, uploaded.remoteNoteId)
        click("回到首页")

        // A 403 is a client error: the item fails without automatic retries, and because only one
        // answer fails, the manual retry succeeds.
        backend.failNext("api/openapi/wear/voice/input", status = 403)
        record()
        click("停止并发送")
        waitForText("同步失败，请稍后重试")
        // first() is the new recording, so history lists the newest item first.
        assertEquals(VoiceUploadStatus.FAILED, items().first().status)
        click("重试上传")
        waitForText("已发送到 Dinox")
        assertEquals(VoiceUploadStatus.UPLOADED, items().first().status)
    }

    @Test
    fun serverErrorsAreRetriedThenKeptPendingAndNetworkReturnUploadsThem() {
        // Five 503 answers are retried with backoff; the item must end PENDING with retryCount 4,
        // not FAILED, and the 60 s wait covers the delays.
        backend.failNext("api/openapi/wear/voice/input", status = 503, times = 5)
        signIn()
        record()
        click("停止并发送")
        waitFor(60_000) { hasText("已存本地，联网后自动同步") }
        assertEquals(VoiceUploadStatus.PENDING to 4, items().single().let { it.status to it.retryCount })
        assertTrue(backend.uploads.isEmpty())

        // A lost network followed by an available one, sent to every registered callback, must
        // start the pending upload.
        val network = manager.activeNetwork!!
        val info = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        connectivity.setActiveNetworkInfo(info)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        waitFor { items().single().status == VoiceUploadStatus.UPLOADED }
    }

    @Test
    fun permanentErrorsFailAndInterruptedUploadsAreRequeued() {
        // One item has a real file and is marked UPLOADING, as if the app stopped mid-upload; the
        // other's file is never written.
        val interrupted = store.addHistoryItem(File(store.createRecordingFile().path).apply { writeBytes(ByteArray(8)) }, 2.0)
        store.update(interrupted.copy(status = VoiceUploadStatus.UPLOADING))
        val missing = store.addHistoryItem(store.createRecordingFile(), 1.0)
        launch()
        waitFor { items().all { it.status == VoiceUploadStatus.FAILED } }
        assertEquals("当前没有可用登录状态。", items().first().errorMessage)
        // Puts the statuses back so that signing in can resume the interrupted upload and retry
        // the other item.
        items().forEach { store.update(it.copy(status = if (it.id == interrupted.id) VoiceUploadStatus.UPLOADING else VoiceUploadStatus.PENDING)) }
        signIn()
        waitFor { items().none { it.status == VoiceUploadStatus.PENDING || it.status == VoiceUploadStatus.UPLOADING } }
        assertEquals(VoiceUploadStatus.UPLOADED, items().first { it.id == interrupted.id }.status)
        // The item without a file fails with the missing-file message instead of staying queued.
        assertEquals("本地录音文件不存在。", items().first { it.id == missing.id }.errorMessage)
    }

    @Test
    fun retryPolicyUploadClientAndStoreRules() {
        val policy = UploadRetryPolicy.DEFAULT
        // Arguments 1, 2 and 3 give 2, 4 and 8 seconds, doubling each time; 6 and 20 both give 60,
        // the cap.
        assertEquals(listOf(2.0, 4.0, 8.0, 60.0, 60.0), listOf(1, 2, 3, 6, 20).map(policy::delaySeconds))
        assertEquals(listOf(true, false), listOf(4, 5).map(policy::shouldRetry))

        val audio = store.createRecordingFile().apply { writeBytes(ByteArray(16)) }
        val item = store.addHistoryItem(audio, 2.5)
        val session = AuthSession(backend.issueToken(), null, null)
        val client = VoiceNoteUploadClient()
        val first = client.uploadVoiceNote(item, audio, session, "wear-1")
        val again = client.uploadVoiceNote(item, audio, session, "wear-1")
        // Sending the same item twice returns the first note id with duplicate set.
        assertEquals(first.noteId to true, again.noteId to again.duplicate)
        assertEquals("2.500", backend.uploads[item.clientUploadId]!!.fields["duration"])
        val errors = listOf(408 to "000000", 404 to "000000", 200 to "000777").map { (status, code) ->
            backend.failNext("api/openapi/wear/voice/input", status = status, code = code, msg = "拒绝")
            runCatching { client.uploadVoiceNote(item, audio, session, "wear-1") }.exceptionOrNull()
        }
        // HTTP 408 counts as a transport error with the status in its message, 404 as a client
        // error, and a 200 with a failing backend code as a transport error carrying the backend
        // message.
        assertEquals("录音上传失败，HTTP 408。", (errors[0] as VoiceError.Transport).message)
        assertEquals(404, (errors[1] as VoiceError.ClientError).statusCode)
        assertEquals("拒绝", (errors[2] as VoiceError.Transport).message)
        assertTrue(runCatching { client.uploadVoiceNote(item, File(audio.path + ".gone"), session, "w") }.exceptionOrNull() is VoiceError.FileMissing)

        val newer = store.addHistoryItem(audio, 1.0)
        // Claims take the newest pending item first, and a claimed item is not handed out again,
        // so the third claim finds none.
        assertEquals(newer.id, store.claimNextPendingUpload()!!.id)
        assertEquals(item.id, store.claimNextPendingUpload()!!.id)
        assertEquals(null, store.claimNextPendingUpload())
        File(app.filesDir, "voice/history.json").writeText("{broken")
        // Overwriting the history file with invalid JSON does not lose the two items, which
        // loadHistory still returns.
        assertEquals(2, store.loadHistory().size)
    }
}
