/*
 * Sealed error types for voice capture, so a when over them can be exhaustive.
 */
package com.melmenix.dinoxwear.storage

sealed class VoiceError(message: String) : Exception(message) {
    data object NoSession : VoiceError("当前没有可用登录状态。")
    data object FileMissing : VoiceError("本地录音文件不存在。")
    data object StorageFailure : VoiceError("本地录音历史保存失败。")
    class Transport(message: String) : VoiceError(message)
    /**
     * Keeps the status code as a field and also puts it into the message text.
     */
    class ClientError(val statusCode: Int) : VoiceError("录音上传被拒绝（HTTP $statusCode）。")
}
