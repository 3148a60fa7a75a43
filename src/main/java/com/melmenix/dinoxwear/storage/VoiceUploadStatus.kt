/*
 * Declares four fixed status values; their declaration order sets each ordinal.
 */
package com.melmenix.dinoxwear.storage

enum class VoiceUploadStatus {
    PENDING,
    UPLOADING,
    UPLOADED,
    FAILED,
}
