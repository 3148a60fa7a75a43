/*
 * Column content that shows one history item's creation time and duration as a single centered
 * line.
 */
package com.melmenix.dinoxwear.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text

import com.melmenix.dinoxwear.storage.VoiceHistoryItem

class ProcessingItemText(
    private val item: VoiceHistoryItem,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Produces text such as "<createdAtText> · <displayDuration>". fillMaxWidth is needed so
        // that TextAlign.Center centers the text across the column, not only within the text's own
        // width.
        Text(
            text = "${item.createdAtText} · ${item.displayDuration}",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.body2,
        )
    }
}
