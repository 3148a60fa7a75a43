/*
 * Covers the settings page and self-update: the account and version text, the support and privacy
 * links, comparing a published manifest with installed build 3, and downloading an APK for the
 * system installer. A random temp file is published as the APK, and every test starts with no
 * release. The last test calls the update decision and the downloader directly.
 */
package com.melmenix.dinoxwear

import android.content.Intent
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmenix.dinoxwear.app.AppConfig
import com.melmenix.dinoxwear.update.WearReleaseManifest
import com.melmenix.dinoxwear.update.WearUpdateClient
import com.melmenix.dinoxwear.update.WearUpdateDecision
import com.melmenix.dinoxwear.update.WearUpdateInstaller
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest : AppTest() {
    /**
     * Random bytes give the download real content to compare byte for byte and a size to get
     * wrong.
     */
    private val apk = File.createTempFile("dinox-wear", ".apk").apply { writeBytes(Random.nextBytes(40_000)) }

    @Before
    fun noRelease() = backend.withdrawRelease()

    private fun openSettings() {
        signIn("阿龙")
        click("设置")
    }

    @Test
    fun settingsShowsTheAccountAndVersionAndOpensPages() {
        openSettings()
        waitForText("阿龙")
        waitForText("版本 1.0.2（3）")
        click("支持")
        // nextStartedActivity takes the oldest recorded launch, so each link is checked against
        // its own click.
        assertEquals(AppConfig.supportUrl, shadowOf(app).nextStartedActivity.dataString)
        click("隐私政策")
        assertEquals(AppConfig.privacyPolicyUrl, shadowOf(app).nextStartedActivity.dataString)
        click("返回")
        waitForText("录音")
    }

    @Test
    fun updateCheckComparesTheManifestWithBuildThree() {
        openSettings()
        click("检查更新")
        waitForText("暂无发布索引")
        // Same build 3 as installed, so no update is offered.
        backend.publishRelease("1.0.2", 3, apk)
        click("检查更新")
        waitForText("已是最新版本 1.0.2")
        // The blank note is expected to be left out of the shown text.
        backend.publishRelease("1.0.3", 4, apk, listOf(" ", "修复录音"))
        click("检查更新")
        waitForText("发现新版本 1.0.3：修复录音")
        backend.failNext("wear/latest.json")
        click("检查更新")
        waitForText("更新清单字段不完整")
        backend.failNext("wear/latest.json", status = 500)
        click("检查更新")
        waitForText("检查更新失败，HTTP 500")
    }

    @Test
    fun installAsksForThePermissionThenDownloadsAndOpensTheInstaller() {
        backend.publishRelease("1.0.3", 4, apk)
        openSettings()
        click("检查更新")
        // Without the unknown-sources permission the first tap only opens that settings page for
        // this package.
        click("下载并安装")
        waitForText("请先允许安装未知应用")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.melmenix.dinoxwear", settings.action to settings.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("下载并安装")
        waitForText("请在系统安装页完成更新")
        val install = shadowOf(app).nextStartedActivity
        // The installer gets a FileProvider URI with the APK type and a read grant, so it can open
        // the cached file.
        assertEquals("com.melmenix.dinoxwear.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(app.cacheDir, "updates").listFiles()!!.single().readBytes().contentEquals(apk.readBytes()))
    }

    @Test
    fun decisionRulesAndDownloadChecks() {
        val client = WearUpdateClient()
        fun release(build: Int, force: Boolean = false, minimum: Int? = null) =
            WearReleaseManifest("android-wear", null, null, "v$build", build, "u", null, null, force, minimum, emptyList())
        // Installed 5 is below minimum 8, so the update is forced; without a minimum it is only
        // offered.
        assertEquals(WearUpdateDecision(hasUpdate = true, isForceRequired = true, canCompare = true), client.decide(release(7, minimum = 8), 5))
        assertEquals(WearUpdateDecision(hasUpdate = true, isForceRequired = false, canCompare = true), client.decide(release(7), 5))
        // Build 9 is already installed, so the force flag alone does not ask for an update.
        assertEquals(WearUpdateDecision(hasUpdate = false, isForceRequired = false, canCompare = true), client.decide(release(9, force = true), 9))
        assertFalse(client.decide(null, 3).canCompare)

        backend.publishRelease("1.0.3", 4, apk)
        val url = "${backend.baseUrl}/wear/download/${apk.name}"
        val installer = WearUpdateInstaller(app)
        // A hash that does not match, then no hash with a size one byte too large: each must be
        // refused with its own message.
        val refusals = listOf("0".repeat(64) to apk.length(), null to apk.length() + 1).map { (sha, size) ->
            runCatching { installer.downloadApk(url, sha, size) {} }.exceptionOrNull()?.message
        }
        assertEquals(listOf("安装包校验失败", "安装包大小不符"), refusals)
        // Refused downloads leave no file in the updates cache.
        assertTrue(File(app.cacheDir, "updates").listFiles()!!.isEmpty())
    }
}
