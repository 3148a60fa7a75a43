/*
 * Sends JSON and multipart requests to the app's API over HttpURLConnection and turns the replies
 * into JSONObject values. Each public method opens a connection through openConnection and writes
 * any body. It then passes the connection to a response helper, which reads the body, checks the
 * status and disconnects in a finally block. GET and JSON POST report non-2xx codes as
 * AuthError.Transport, while the audio upload raises HttpResponseException so the caller also gets
 * the error body.
 */
package com.melmenix.dinoxwear.auth

import com.melmenix.dinoxwear.app.AppConfig
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

class HttpJsonClient {
    fun get(path: String, authToken: String? = null): JSONObject {
        val conn = openConnection(path, method = "GET", authToken = authToken)
        return useJsonResponse(conn)
    }

    /**
     * The body must be written before the response helper reads responseCode, because that read is
     * what sends the request.
     */
    fun postJson(path: String, body: JSONObject, authToken: String? = null): JSONObject {
        val conn = openConnection(path, method = "POST", authToken = authToken)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.outputStream.use { os ->
            os.writeUtf8(body.toString())
        }
        return useJsonResponse(conn)
    }

    /**
     * Builds the multipart body by hand: one part per entry in fields, then the audio part, then
     * the closing boundary; baseUrl lets this call reach a host other than AppConfig.apiBaseUrl.
     */
    fun postMultipartAudio(
        path: String,
        audioFile: File,
        fields: Map<String, String>,
        authToken: String,
        baseUrl: String = AppConfig.apiBaseUrl,
    ): JSONObject {
        // A fresh random boundary per request makes a clash with the field or file bytes unlikely.
        val boundary = "Boundary-${UUID.randomUUID()}"
        val conn = openConnection(path, method = "POST", authToken = authToken, baseUrl = baseUrl)
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Chunked mode streams the file in 16 KiB pieces, so the whole body is never held in
        // memory to compute a length.
        conn.setChunkedStreamingMode(16 * 1024)
        conn.doOutput = true

        DataOutputStream(conn.outputStream).use { os ->
            fields.forEach { (name, value) ->
                os.writeUtf8("--$boundary\r\n")
                os.writeUtf8(
                    "Content-Disposition: form-data; name=\"${escapeMultipartHeader(name)}\"\r\n\r\n",
                )
                os.writeUtf8(value)
                os.writeUtf8("\r\n")
            }

            os.writeUtf8("--$boundary\r\n")
            os.writeUtf8(
                "Content-Disposition: form-data; name=\"audio\"; filename=\"${escapeMultipartHeader(audioFile.name)}\"\r\n",
            )
            os.writeUtf8("Content-Type: audio/mp4\r\n\r\n")
            audioFile.inputStream().use { input ->
                input.copyTo(os, bufferSize = 16 * 1024)
            }
            // The leading CRLF ends the audio bytes, and the trailing dashes mark the final
            // boundary.
            os.writeUtf8("\r\n--$boundary--\r\n")
            os.flush()
        }

        return useJsonResponseWithStatus(conn)
    }

    private fun openConnection(
        path: String,
        method: String,
        authToken: String?,
        baseUrl: String = AppConfig.apiBaseUrl,
    ): HttpURLConnection {
        // The path is joined after a slash, so a path like auth/me should not begin with one.
        val url = URL("$baseUrl/$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Dinox-Wear/1.0")
            // A null or blank token sends no Authorization header; any other token is sent as
            // given, with no scheme prefix added.
            authToken?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", it)
            }
        }
        return conn
    }

    private fun useJsonResponse(conn: HttpURLConnection): JSONObject {
        try {
            val body = responseBody(conn)
            val status = conn.responseCode
            // Only the status number goes into the error, and the body already read is dropped.
            if (status !in 200..299) {
                throw AuthError.Transport("$status")
            }
            return JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }

    private fun useJsonResponseWithStatus(conn: HttpURLConnection): JSONObject {
        try {
            val body = responseBody(conn)
            val status = conn.responseCode
            if (status !in 200..299) {
                // Unlike useJsonResponse, this keeps the error body for the caller.
                throw HttpResponseException(status, body)
            }
            return JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Reads the whole reply as UTF-8, taking the error stream for non-2xx codes; when that stream
     * is null, InvalidResponse is thrown before the callers check the status.
     */
    private fun responseBody(conn: HttpURLConnection): String {
        val stream = if (conn.responseCode in 200..299) {
            conn.inputStream
        } else {
            conn.errorStream
        } ?: throw AuthError.InvalidResponse()

        return BufferedInputStream(stream).use { input ->
            InputStreamReader(input, StandardCharsets.UTF_8).use { reader ->
                reader.readText()
            }
        }
    }

    private fun OutputStream.writeUtf8(content: String) {
        write(content.toByteArray(StandardCharsets.UTF_8))
    }

    private fun DataOutputStream.writeUtf8(content: String) {
        write(content.toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * Backslashes are escaped first so the ones added before quotes are not doubled, e.g. a"b
     * becomes a\"b; CR and LF are removed so the value stays on one header line.
     */
    private fun escapeMultipartHeader(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "")
            .replace("\n", "")
    }
}
