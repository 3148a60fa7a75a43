package com.melmenix.dinoxwear.storage

/**
 * Holds the fields the upload client reads from a successful reply, with its fallbacks already
 * applied.
 */
data class VoiceNoteUploadResponse(
    val noteId: String,
    val clientUploadId: String,
    val status: String,
    val duplicate: Boolean
)
