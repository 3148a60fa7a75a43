/*
 * Labels a result button with "回到首页" (back to home) on success and "重试上传" (retry upload)
 * otherwise.
 */
package com.melmenix.dinoxwear.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.material.Text

@Composable
fun BoxScope.ResultButtonLabel(success: Boolean) {
    Text(text = if (success) "回到首页" else "重试上传")
}
