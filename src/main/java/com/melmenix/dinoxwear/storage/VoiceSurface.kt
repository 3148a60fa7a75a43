/*
 * A closed set of screen states for the voice flow, where Result carries the finished item,
 * whether it succeeded, and a message.
 */
package com.melmenix.dinoxwear.storage

sealed interface VoiceSurface {
    data object Home : VoiceSurface
    data class Recording(val value: ActiveRecording) : VoiceSurface
    data class Processing(val item: VoiceHistoryItem) : VoiceSurface
    data class Result(
        val item: VoiceHistoryItem,
        val success: Boolean,
        val message: String
    ) : VoiceSurface
}
