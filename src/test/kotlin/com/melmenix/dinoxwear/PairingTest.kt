/*
 * Drives pairing end to end: the backend issues QR tickets, the test approves or fails them, and
 * each step waits for the screen text that should follow. Failures are queued on the backend
 * before the action meant to meet them. The last test calls the auth client and the timestamp
 * parser directly.
 */
package com.melmenix.dinoxwear

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmenix.dinoxwear.auth.AuthApiClient
import com.melmenix.dinoxwear.auth.AuthError
import com.melmenix.dinoxwear.auth.AuthSession
import com.melmenix.dinoxwear.auth.DeviceIdentityProvider
import com.melmenix.dinoxwear.auth.dataStore
import com.melmenix.dinoxwear.auth.toEpochMillis
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PairingTest : AppTest() {
    @Test
    fun approvedTicketSavesTheSessionAndShowsHomeWithTheProfile() {
        launch()
        waitForText("刷新二维码")
        // Approves as the phone would; the username given here is what the settings page must show
        // at the end.
        assertTrue(backend.approve(backend.lastTicket!!, username = "阿龙"))
        waitForText("录音")
        assertNotNull(runBlocking { sessionStore.currentSession() })
        click("设置")
        waitForText("阿龙")
    }

    @Test
    fun pollingRefreshesAnExpiredTicketAndStopsOnOtherErrors() {
        launch()
        waitForText("刷新二维码")
        val first = backend.lastTicket
        // Code 000002 marks the ticket as expired, so polling must fetch a new one; the test waits
        // until lastTicket changes.
        backend.failNext("auth/device/pair/qr/token", code = "000002", msg = "二维码已过期")
        waitFor { backend.lastTicket != first }
        val second = backend.lastTicket
        // Any other code must stop polling and show the backend's message; only the manual refresh
        // below gets a new ticket.
        backend.failNext("auth/device/pair/qr/token", code = "000009", msg = "设备已停用")
        waitForText("设备已停用")
        click("刷新二维码")
        waitFor { backend.lastTicket != second }
        waitForText("请在手机 App 中打开 添加设备 扫码。")
    }

    @Test
    fun failedFirstRequestShowsTheMessageAndRetryAsksAgain() {
        // Queued before launch so the very first ticket request fails.
        backend.failNext("auth/device/pair/qr/generate", code = "000500", msg = "服务暂不可用")
        launch()
        waitForText("服务暂不可用")
        click("重试")
        waitForText("刷新二维码")
    }

    @Test
    fun storedSessionGoesHomeAndAnExpiredOneIsWiped() {
        signIn()
        // Overwrites the signed-in session with one whose expiry lies in the past; launching must
        // then return to pairing.
        runBlocking { sessionStore.saveSession(AuthSession(backend.issueToken(), "2000-01-01 00:00:00", "U1")) }
        launch()
        waitForText("刷新二维码")
        // Reads the raw store key, so the test checks that the expired token was deleted, not just
        // ignored.
        assertNull(runBlocking { app.dataStore.data.first()[stringPreferencesKey("auth.token")] })
    }

    @Test
    fun signOutClearsTheSessionButKeepsTheDeviceId() {
        runBlocking { sessionStore.saveDeviceId("wear-kept") }
        signIn()
        val before = backend.lastTicket
        click("设置")
        click("退出登录")
        waitForText("刷新二维码")
        assertTrue(backend.lastTicket != before)
        assertNull(runBlocking { sessionStore.currentSession() })
        assertEquals("wear-kept", runBlocking { DeviceIdentityProvider(app, sessionStore).currentDeviceId() })
    }

    @Test
    fun backendCodesAndTimestampsAreReadStrictly() {
        val client = AuthApiClient()
        backend.failNext("auth/userInfo", code = "", msg = "")
        val missing = runCatching { client.fetchUserProfile(AuthSession(backend.issueToken(), null, null)) }.exceptionOrNull()
        // A blank code and message still give AuthError.Backend: the code stays empty and the
        // message falls back to a generic one.
        assertEquals("" to "请求失败。", (missing as AuthError.Backend).code to missing.message)
        try {
            // A token the backend never issued must come back as code 000401.
            client.fetchUserProfile(AuthSession("unknown-token", null, null))
            fail()
        } catch (error: AuthError.Backend) {
            assertEquals("000401", error.code)
        }
        assertEquals("2026-01-02T03:04:05".toEpochMillis(), "2026-01-02 03:04:05".toEpochMillis())
        assertNotNull("2026-01-02 03:04:05".toEpochMillis())
        // Only whole-second times with a T or a space parse; null, blank, fractional seconds and a
        // zone suffix all give null.
        listOf(null, " ", "2026-01-02T03:04:05.123", "2026-01-02T03:04:05Z").forEach { assertNull(it.toEpochMillis()) }
    }
}
