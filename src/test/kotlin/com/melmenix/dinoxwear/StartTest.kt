/*
 * Launches the app and checks that the pairing screen shows the QR image, found by its content
 * description, and a remaining-time text.
 */
package com.melmenix.dinoxwear

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {
    @Test
    fun launcherShowsThePairingQrCodeFromTheBackend() {
        launch()
        waitForText("刷新二维码")
        compose.onNodeWithContentDescription("配对二维码").assertExists()
        waitForText("剩余", substring = true)
    }
}
