package com.melmenix.dinoxwear

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.melmenix.dinoxwear.app.QuickRecordLauncher
import com.melmenix.dinoxwear.ui.DinoxWearApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        handleQuickRecordIntent(intent)
        setContent {
            DinoxWearApp()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent)
        handleQuickRecordIntent(intent)
    }

    private fun handleQuickRecordIntent(intent: Intent?) {
        // An intent without a data URI, such as a plain launcher start, is ignored.
        val data = intent?.data ?: return
        if (
            intent.action == Intent.ACTION_VIEW &&
            data.scheme == "dinoxwear" &&
            data.host == "quick-record"
        ) {
            QuickRecordLauncher.request()
        }
    }
}
