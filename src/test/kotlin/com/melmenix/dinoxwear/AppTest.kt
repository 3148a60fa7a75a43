package com.melmenix.dinoxwear

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melmenix.dinoxwear.app.QuickRecordLauncher
import com.melmenix.dinoxwear.auth.AuthSession
import com.melmenix.dinoxwear.auth.SessionStore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.BackendStub
import stubs.MicrophoneStub

/** Shared set-up: the backend stand-in, a clean session and history, and waits that run the main looper. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val backend: BackendStub = BackendStub.shared
    val sessionStore = SessionStore(app)
    private var scenario: ActivityScenario<MainActivity>? = null
    private var answeredRequest: ShadowActivity.PermissionsRequest? = null

    @Before
    fun resetState() {
        runBlocking { sessionStore.clearSession() }
        File(app.filesDir, "voice").deleteRecursively()
        MicrophoneStub.holders.clear()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // The host's part: view models get this test's Application, and the watch is online.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    }

    @After
    fun closeActivity() {
        scenario?.close()
        @Suppress("UNCHECKED_CAST")
        (QuickRecordLauncher::class.java.getDeclaredField("_events").apply { isAccessible = true }
            .get(QuickRecordLauncher) as MutableSharedFlow<Unit>).resetReplayCache()
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> {
        scenario?.close()
        return (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it }
    }

    /** Launches with a session that the backend stand-in knows, and waits for home. */
    fun signIn(username: String = "watch-user") {
        runBlocking { sessionStore.saveSession(AuthSession(backend.issueToken(username), null, "U1")) }
        launch()
        waitForText("录音")
    }

    /** The user's answer to the microphone permission dialog. */
    fun answerMicrophone(granted: Boolean) {
        var request: ShadowActivity.PermissionsRequest? = null
        waitFor {
            scenario!!.onActivity { request = shadowOf(it).lastRequestedPermission }
            request != null && request !== answeredRequest
        }
        answeredRequest = request
        scenario!!.onActivity { activity ->
            val request = request!!
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
    }

    fun waitFor(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) {
                "timed out on: " + compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                    .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    fun hasText(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String, substring: Boolean = false) = waitFor { hasText(text, substring) }

    fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }
}
