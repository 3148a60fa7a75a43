// Stand-in for the Dinox backend (auth API, voice upload API, release manifest and APK host) and for
// the phone app that scans the pairing QR code and approves it. It is not the real service: a small
// working replacement on a loopback port, written from the app's calls, for the tests and the start.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(
    port: Int = 0,
    /** How long a pairing ticket lives. */
    var ticketSeconds: Long = 120,
) {
    class Upload(val deviceId: String, val userNo: String, val fields: Map<String, String>, val audio: ByteArray, val noteId: String)
    private class Ticket(val deviceId: String, val expiresAt: LocalDateTime, var approvedUserNo: String? = null)
    private class Release(val version: String, val buildNumber: Int, val apk: File, val notes: List<String>)
    private class Fault(val status: Int, val code: String, val msg: String, var times: Int)

    private val random = SecureRandom()
    private val tickets = ConcurrentHashMap<String, Ticket>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<String, String>()
    private val faults = ConcurrentHashMap<String, Fault>()
    private val holds = ConcurrentHashMap<String, CountDownLatch>()
    val uploads = ConcurrentHashMap<String, Upload>()
    @Volatile private var release: Release? = null
    /** The ticket issued last, as the phone would read it from the QR code on the watch. */
    @Volatile var lastTicket: String? = null
        private set
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BackendStub = apply {
        server.createContext("/") { exchange ->
            try {
                runCatching { route(exchange) }.onFailure { error -> reply(exchange, 500, JSONObject().put("msg", error.toString())) }
            } finally {
                exchange.close()
            }
        }
        // A held request waits on its own thread, so the others are still answered.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Points the app's endpoint settings (app/AppConfig.kt) at this server. */
    fun useForApp(): BackendStub = apply {
        System.setProperty("dinox.apiBaseUrl", baseUrl)
        System.setProperty("dinox.voiceUploadApiBaseUrl", baseUrl)
        System.setProperty("dinox.wearLatestReleaseUrl", "$baseUrl/wear/latest.json")
    }

    /** The phone's part: the user scans the QR code (or reads its ticket) and approves the watch. */
    fun approve(ticketOrQrContent: String, username: String = "watch-user"): Boolean {
        val ticket = Regex("[?&]t=([^&]+)").find(ticketOrQrContent)?.groupValues?.get(1) ?: ticketOrQrContent.trim()
        val pending = tickets[ticket] ?: return false
        pending.approvedUserNo = userNoOf(username)
        return true
    }

    /** Publishes [apk] as the latest release; its size and SHA-256 go into the manifest. */
    fun publishRelease(version: String, buildNumber: Int, apk: File, notes: List<String> = emptyList()) {
        release = Release(version, buildNumber, apk, notes)
    }

    fun withdrawRelease() {
        release = null
    }

    /** The next [times] requests to [path] answer HTTP [status] with backend [code] instead. */
    fun failNext(path: String, status: Int = 200, code: String = "000500", msg: String = "服务暂不可用", times: Int = 1) {
        faults[path.trimStart('/')] = Fault(status, code, msg, times)
    }

    /** The next request to [path] waits until the returned latch is counted down, as on a slow network. */
    fun holdNext(path: String): CountDownLatch = CountDownLatch(1).also { holds[path.trimStart('/')] = it }

    /** A token for [username] as if that account had paired, for a session set up by hand. */
    fun issueToken(username: String = "watch-user"): String {
        return randomHex(16).also { tokens[it] = userNoOf(username) }
    }

    /** The account's user number, opening the account on first use. */
    @Synchronized
    private fun userNoOf(username: String): String =
        users.entries.firstOrNull { it.value == username }?.key ?: "U${users.size + 1}".also { users[it] = username }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val body = exchange.requestBody.readBytes()
        holds.remove(path)?.await(15, TimeUnit.SECONDS)
        faults[path]?.let { fault ->
            if (fault.times-- > 0) {
                return reply(exchange, fault.status, JSONObject().put("code", fault.code).put("msg", fault.msg))
            }
        }
        when (path) {
            "auth/device/pair/qr/generate" -> generate(exchange, JSONObject(body.decodeToString()))
            "auth/device/pair/qr/token" -> exchangeToken(exchange, JSONObject(body.decodeToString()))
            "auth/userInfo" -> userInfo(exchange)
            "api/openapi/wear/voice/input" -> upload(exchange, body)
            "wear/latest.json" -> manifest(exchange)
            "stub/approve" -> ok(exchange, JSONObject().put("approved", approve(body.decodeToString())))
            else -> if (path.startsWith("wear/download/") && release != null) {
                val bytes = release!!.apk.readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            } else {
                reply(exchange, 404, JSONObject().put("msg", "not found"))
            }
        }
    }

    private fun generate(exchange: HttpExchange, body: JSONObject) {
        val deviceId = body.optString("deviceId")
        if (deviceId.isBlank()) return fail(exchange, "000001", "缺少设备编号")
        val ticket = randomHex(12)
        val expiresAt = LocalDateTime.now().plusSeconds(ticketSeconds)
        tickets[ticket] = Ticket(deviceId, expiresAt)
        lastTicket = ticket
        println("[backend stand-in] ticket $ticket issued to $deviceId")
        ok(exchange, JSONObject().put("ticket", ticket).put("expireAt", expiresAt.format(timeFormat)))
    }

    private fun exchangeToken(exchange: HttpExchange, body: JSONObject) {
        val ticket = tickets[body.optString("ticket")]
        when {
            ticket == null || ticket.deviceId != body.optString("deviceId") -> fail(exchange, "000004", "二维码无效")
            !ticket.expiresAt.isAfter(LocalDateTime.now()) -> fail(exchange, "000002", "二维码已过期")
            ticket.approvedUserNo == null -> fail(exchange, "000003", "等待手机确认")
            else -> {
                tickets.remove(body.optString("ticket"))
                val token = randomHex(16)
                tokens[token] = ticket.approvedUserNo!!
                ok(
                    exchange,
                    JSONObject().put("token", token)
                        .put("expireAt", LocalDateTime.now().plusDays(30).format(timeFormat))
                        .put("userNo", ticket.approvedUserNo),
                )
            }
        }
    }

    private fun userInfo(exchange: HttpExchange) {
        val userNo = tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty()]
            ?: return fail(exchange, "000401", "登录已失效，请重新配对")
        val username = users.getValue(userNo)
        ok(exchange, JSONObject().put("id", userNo).put("username", username).put("email", "$username@dinox.invalid"))
    }

    private fun upload(exchange: HttpExchange, body: ByteArray) {
        val userNo = tokens[exchange.requestHeaders.getFirst("Authorization").orEmpty()]
            ?: return reply(exchange, 401, JSONObject().put("code", "000401").put("msg", "未登录"))
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val parts = parseMultipart(body, boundary)
        val fields = parts.filterKeys { it != "audio" }.mapValues { it.value.decodeToString() }
        val clientUploadId = fields["clientUploadId"].orEmpty()
        val audio = parts["audio"]
        if (clientUploadId.isBlank() || audio == null) {
            return reply(exchange, 400, JSONObject().put("code", "000001").put("msg", "缺少录音或上传编号"))
        }
        val existing = uploads[clientUploadId]
        val stored = existing ?: Upload(fields["deviceId"].orEmpty(), userNo, fields, audio, "note-${randomHex(8)}")
        uploads[clientUploadId] = stored
        ok(
            exchange,
            JSONObject().put("noteId", stored.noteId).put("clientUploadId", clientUploadId)
                .put("status", "processing").put("duplicate", existing != null),
        )
    }

    private fun manifest(exchange: HttpExchange) {
        val current = release ?: return reply(exchange, 404, JSONObject().put("msg", "no release"))
        val bytes = current.apk.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        reply(
            exchange,
            200,
            JSONObject().put("platform", "android-wear").put("packageName", "com.melmenix.dinoxwear")
                .put("version", current.version).put("buildNumber", current.buildNumber)
                .put("downloadUrl", "$baseUrl/wear/download/${current.apk.name}")
                .put("sha256", sha256).put("sizeBytes", bytes.size).put("notes", JSONArray(current.notes)),
        )
    }

    private fun parseMultipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun ok(exchange: HttpExchange, data: JSONObject) =
        reply(exchange, 200, JSONObject().put("code", "000000").put("msg", "ok").put("data", data))

    private fun fail(exchange: HttpExchange, code: String, msg: String) =
        reply(exchange, 200, JSONObject().put("code", code).put("msg", msg))

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** One server for the whole JVM, since AppConfig reads its settings once. */
        val shared: BackendStub by lazy { BackendStub(Integer.getInteger("stub.port", 0)).start().useForApp() }
    }
}
