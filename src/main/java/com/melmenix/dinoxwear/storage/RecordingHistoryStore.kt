/*
 * Keeps a history of audio recordings as a JSON array manifest in a voice folder under the app's
 * files directory, with the audio in its audio subfolder. Each mutating method reads the list
 * through loadHistory, changes it in memory and rewrites the whole list through saveHistory, so
 * expired entries are pruned on every access. Saves stage, back up, then swap the manifest, and
 * reads fall back to the backup. Upload state lives in each item's status: claiming turns PENDING
 * into UPLOADING, and requeueInterruptedUploads turns UPLOADING back into PENDING.
 */
package com.melmenix.dinoxwear.storage

import android.content.Context
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RecordingHistoryStore(context: Context) {
    private val rootDirectory = File(context.filesDir, "voice")
    private val audioDirectory = File(rootDirectory, "audio")
    private val manifestFile = File(rootDirectory, "history.json")
    private val backupManifestFile = File(rootDirectory, "history.json.bak")
    private val tempManifestFile = File(rootDirectory, "history.json.tmp")

    init {
        ensureDirectories()
    }

    /**
     * Synchronized methods call this freely because the instance lock is reentrant. Filtering can
     * only remove items, so the list is saved only when some entry expired, and it is returned
     * newest first.
     */
    @Synchronized
    fun loadHistory(): List<VoiceHistoryItem> {
        ensureDirectories()
        val items = readHistoryManifest()
        val cleaned = cleanupExpiredItems(items)
        if (cleaned != items) {
            saveHistory(cleaned)
        }
        return cleaned.sortedByDescending { it.createdAtEpochMillis }
    }

    @Synchronized
    fun createRecordingFile(): File {
        ensureDirectories()
        // Only builds a unique path. Nothing is written here, and the file is not listed until
        // addHistoryItem is called with it.
        return File(audioDirectory, "recording-${UUID.randomUUID().toString().lowercase()}.m4a")
    }

    @Synchronized
    fun addHistoryItem(file: File, durationSeconds: Double): VoiceHistoryItem {
        val items = loadHistory().toMutableList()
        // The time-ordered id doubles as the clientUploadId, so both fields start equal.
        val id = UuidV7.generate()
        val item = VoiceHistoryItem(
            id = id,
            clientUploadId = id,
            createdAtEpochMillis = System.currentTimeMillis(),
            durationSeconds = durationSeconds,
            localFileName = file.name,
            status = VoiceUploadStatus.PENDING,
        )
        items.add(0, item)
        saveHistory(items)
        return item
    }

    @Synchronized
    fun update(item: VoiceHistoryItem) {
        val items = loadHistory().toMutableList()
        val index = items.indexOfFirst { it.id == item.id }
        // Updating an item that expired or was never added fails instead of adding it; upsert is
        // the variant that adds.
        if (index < 0) {
            throw VoiceError.StorageFailure
        }
        items[index] = item
        saveHistory(items)
    }

    fun audioRootDirectory(): File {
        ensureDirectories()
        return audioDirectory
    }

    @Synchronized
    fun upsert(item: VoiceHistoryItem) {
        val items = loadHistory().toMutableList()
        val index = items.indexOfFirst { it.id == item.id }
        if (index >= 0) {
            items[index] = item
        } else {
            items.add(0, item)
        }
        // Re-sorted because an item with an older timestamp, inserted at index 0, would break the
        // newest-first order.
        saveHistory(items.sortedByDescending { it.createdAtEpochMillis })
    }

    @Synchronized
    fun requeueInterruptedUploads() {
        val items = loadHistory()
        val repaired = items.map { item ->
            if (item.status == VoiceUploadStatus.UPLOADING) {
                // Items left UPLOADING are reset to PENDING with a notice in errorMessage, so
                // claimNextPendingUpload can pick them up again; retryCount is left unchanged.
                item.copy(status = VoiceUploadStatus.PENDING, errorMessage = "上次上传中断，已自动重试。")
            } else {
                item
            }
        }
        if (repaired != items) {
            saveHistory(repaired)
        }
    }

    @Synchronized
    fun claimNextPendingUpload(): VoiceHistoryItem? {
        val items = loadHistory().toMutableList()
        // The list is newest first, so the most recent PENDING recording is claimed. Marking it
        // UPLOADING before returning keeps a second caller from claiming it too.
        val index = items.indexOfFirst { it.status == VoiceUploadStatus.PENDING }
        if (index < 0) return null
        val claimed = items[index].copy(status = VoiceUploadStatus.UPLOADING, errorMessage = null)
        items[index] = claimed
        saveHistory(items)
        return claimed
    }

    private fun cleanupExpiredItems(items: List<VoiceHistoryItem>): List<VoiceHistoryItem> {
        val cutoff = retentionCutoffEpochMillis()
        // Entries older than the cutoff are dropped and their audio file is deleted. A failed
        // delete is ignored, so the entry still disappears.
        return items.filter { item ->
            if (item.createdAtEpochMillis >= cutoff) {
                true
            } else {
                item.localFile(rootDirectory).delete()
                false
            }
        }
    }

    private fun saveHistory(items: List<VoiceHistoryItem>) {
        ensureDirectories()
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        // The new JSON goes to the temp file first, so a failed write leaves the current manifest
        // untouched.
        Files.write(tempManifestFile.toPath(), array.toString().toByteArray(StandardCharsets.UTF_8))
        if (manifestFile.exists()) {
            Files.copy(manifestFile.toPath(), backupManifestFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        moveTempManifestIntoPlace()
    }

    private fun ensureDirectories() {
        if (!rootDirectory.exists()) {
            rootDirectory.mkdirs()
        }
        if (!audioDirectory.exists()) {
            audioDirectory.mkdirs()
        }
    }

    // Falls back to the backup manifest when the primary one is missing or unreadable.
    private fun readHistoryManifest(): List<VoiceHistoryItem> {
        if (!manifestFile.exists()) {
            if (backupManifestFile.exists()) {
                return readHistoryFile(backupManifestFile)
            }
            return emptyList()
        }
        val primary = runCatching { readHistoryFile(manifestFile) }
        if (primary.isSuccess) {
            return primary.getOrThrow()
        }
        // The primary is unreadable, so the backup is used, or the primary's error is rethrown
        // when no backup exists.
        return runCatching {
            if (backupManifestFile.exists()) {
                readHistoryFile(backupManifestFile)
            } else {
                throw primary.exceptionOrNull() ?: IllegalStateException()
            }
        }.getOrThrow()
    }

    private fun readHistoryFile(file: File): List<VoiceHistoryItem> {
        val data = file.readText()
        // An empty or whitespace-only file counts as an empty history rather than a parse error.
        if (data.isBlank()) return emptyList()
        val array = JSONArray(data)
        return buildList {
            for (index in 0 until array.length()) {
                add(array.getJSONObject(index).toVoiceHistoryItem())
            }
        }
    }

    private fun moveTempManifestIntoPlace() {
        try {
            Files.move(
                tempManifestFile.toPath(),
                manifestFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Fallback for when the filesystem cannot move atomically: the replace still happens,
            // just not as one step.
            Files.move(tempManifestFile.toPath(), manifestFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun JSONObject.toVoiceHistoryItem(): VoiceHistoryItem {
        // id and clientUploadId fill in for each other when one is blank. Required keys use get
        // calls that throw, which sends the whole file to the backup fallback.
        val id = optString("id").ifBlank { optString("clientUploadId") }
        return VoiceHistoryItem(
            id = id,
            clientUploadId = optString("clientUploadId").ifBlank { id },
            createdAtEpochMillis = getLong("createdAtEpochMillis"),
            durationSeconds = getDouble("durationSeconds"),
            localFileName = getString("localFileName"),
            status = VoiceUploadStatus.valueOf(getString("status")),
            remoteNoteId = optString("remoteNoteId").ifBlank { null },
            uploadedAtEpochMillis = if (has("uploadedAtEpochMillis")) optLong("uploadedAtEpochMillis") else null,
            errorMessage = optString("errorMessage").ifBlank { null },
            retryCount = optInt("retryCount", 0),
        )
    }

    private fun VoiceHistoryItem.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("clientUploadId", clientUploadId)
        put("createdAtEpochMillis", createdAtEpochMillis)
        put("durationSeconds", durationSeconds)
        put("localFileName", localFileName)
        put("status", status.name)
        // Null fields are omitted rather than written as JSON null, which the reader's has and
        // ifBlank checks rely on.
        remoteNoteId?.let { put("remoteNoteId", it) }
        uploadedAtEpochMillis?.let { put("uploadedAtEpochMillis", it) }
        errorMessage?.let { put("errorMessage", it) }
        put("retryCount", retryCount)
    }
}
