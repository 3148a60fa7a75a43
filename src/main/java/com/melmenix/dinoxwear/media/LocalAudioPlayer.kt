/*
 * Plays one local audio file at a time and publishes the id of the playing item through a
 * StateFlow. Calling toggle again with the playing id stops playback; any other id stops the
 * current file and starts the new one. Completion and stop both release the player and clear the
 * id.
 */
package com.melmenix.dinoxwear.media

import android.media.MediaPlayer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LocalAudioPlayer {
    private var mediaPlayer: MediaPlayer? = null
    private val _activeItemId = MutableStateFlow<String?>(null)
    val activeItemId: StateFlow<String?> = _activeItemId.asStateFlow()

    @Throws(IOException::class)
    fun toggle(itemId: String, file: File) {
        // Passing the same id twice acts as a stop, which makes this a toggle.
        if (_activeItemId.value == itemId) {
            stop()
            return
        }
        if (!file.exists()) {
            stop()
            return
        }
        stop()
        val player = MediaPlayer()
        // Kept before setDataSource and prepare, so stop() releases a player that throws in them.
        mediaPlayer = player
        player.apply {
            setDataSource(file.absolutePath)
            setOnCompletionListener { this@LocalAudioPlayer.stop() }
            prepare()
            start()
        }
        // Set only after start succeeds; if setDataSource or prepare throws, the IOException
        // reaches the caller and the id stays null.
        _activeItemId.value = itemId
    }

    fun stop() {
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        _activeItemId.value = null
    }
}
