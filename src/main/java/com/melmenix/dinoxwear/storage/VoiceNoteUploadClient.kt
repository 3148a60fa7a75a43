/*
 * Sends one recorded note's audio as a multipart upload and turns the JSON reply into a
 * VoiceNoteUploadResponse. Every failure becomes a VoiceError. A missing file gives FileMissing.
 * Non-408 4xx statuses give ClientError. Other HTTP statuses, IO errors, a non-success code or a
 * missing data object all give Transport.
 */
package com.melmenix.dinoxwear.storage

import com.melmenix.dinoxwear.app.AppConfig
import com.melmenix.dinoxwear.auth.AuthSession
import com.melmenix.dinoxwear.auth.HttpJsonClient
import com.melmenix.dinoxwear.auth.HttpResponseException
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

class VoiceNoteUploadClient(
    private val client: HttpJsonClient = HttpJsonClient()
) {
    fun uploadVoiceNote(
        item: VoiceHistoryItem,
        file: File,
        authSession: AuthSession,
        deviceId: String
    ): VoiceNoteUploadResponse {
        // Checked before any network call, so missing audio fails without a request.
        if (!file.exists()) throw VoiceError.FileMissing

        val response = try {
            client.postMultipartAudio(
                path = "api/openapi/wear/voice/input",
                audioFile = file,
                fields = mapOf(
                    "clientUploadId" to item.clientUploadId,
                    "deviceId" to deviceId,
                    "duration" to String.format(Locale.US, "%.3f", item.durationSeconds),
                    "recordedAt" to Instant.ofEpochMilli(item.createdAtEpochMillis).toString()
                ),
                authToken = authSession.token,
                baseUrl = AppConfig.voiceUploadApiBaseUrl
            )
        } catch (error: HttpResponseException) {
            // 4xx responses other than 408 are reported as client errors, everything else as transport failures
            if (error.statusCode in 400..499 && error.statusCode != 408) {
                throw VoiceError.ClientError(error.statusCode)
            }
            throw VoiceError.Transport("录音上传失败，HTTP ${error.statusCode}。")
        } catch (error: IOException) {
            throw VoiceError.Transport(error.message ?: "网络异常，请稍后重试。")
        }

        val code = response.optString("code")
        // A blank or absent "msg" falls back to a generic failure text, which is used only if the
        // code check fails.
        val message = response.optString("msg").ifBlank { "录音上传失败。" }
        if (code != AppConfig.successCode) throw VoiceError.Transport(message)

        // The cast turns a null, array or string "data" value into an invalid-response error.
        val data = response.opt("data") as? JSONObject
            ?: throw VoiceError.Transport("录音上传返回了无效响应。")

        // Blank fields fall back: noteId and clientUploadId to the item's clientUploadId, status
        // to "processing", and duplicate to false.
        return VoiceNoteUploadResponse(
            noteId = data.optString("noteId").ifBlank { item.clientUploadId },
            clientUploadId = data.optString("clientUploadId").ifBlank { item.clientUploadId },
            status = data.optString("status").ifBlank { "processing" },
            duplicate = data.optBoolean("duplicate", false)
        )
    }
}
