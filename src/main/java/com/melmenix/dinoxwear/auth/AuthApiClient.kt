/*
 * Runs the device pairing calls over HTTP. generatePairingTicket gets a ticket and builds the QR
 * payload. exchangeSession trades that same PairingTicket for a session token, and
 * fetchUserProfile sends the token to load the user. Every response goes through requireData: a
 * non-success code becomes AuthError.Backend, otherwise the data object is returned.
 */
package com.melmenix.dinoxwear.auth

import com.melmenix.dinoxwear.app.AppConfig
import com.melmenix.dinoxwear.app.DeviceInfoProvider
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class AuthApiClient(
    private val client: HttpJsonClient = HttpJsonClient()
) {
    fun generatePairingTicket(deviceId: String): PairingTicket {
        // The name goes only into the QR content; the request body carries just deviceId.
        val deviceName = DeviceInfoProvider.currentDeviceName()
        val body = JSONObject().put("deviceId", deviceId)
        val data = client.postJson("auth/device/pair/qr/generate", body).requireData()
        // getString throws JSONException when the key is absent, so a missing ticket or expireAt
        // surfaces as that exception rather than as an AuthError.
        val ticket = data.getString("ticket")
        val expireAt = data.getString("expireAt")

        return PairingTicket(
            deviceId = deviceId,
            ticket = ticket,
            expireAt = expireAt,
            qrContent = buildPairingQrContent(
                ticket = ticket,
                deviceName = deviceName
            )
        )
    }

    fun exchangeSession(pairingTicket: PairingTicket): AuthSession {
        val deviceName = DeviceInfoProvider.currentDeviceName()
        val body = JSONObject()
            .put("deviceId", pairingTicket.deviceId)
            .put("ticket", pairingTicket.ticket)
            .put("deviceType", AppConfig.deviceType)
            .put("deviceName", deviceName)

        val data = client.postJson("auth/device/pair/qr/token", body).requireData()
        return AuthSession(
            token = data.getString("token"),
            expireAt = data.optString("expireAt").ifBlank { null },
            userNo = data.optString("userNo").ifBlank { null }
        )
    }

    fun fetchUserProfile(session: AuthSession): UserProfile {
        val data = client.get("auth/userInfo", session.token).requireData()

        return UserProfile(
            id = data.getString("id"),
            username = data.optString("username"),
            email = data.optString("email"),
            expireAt = data.optString("expireAt").ifBlank { null }
        )
    }

    private fun JSONObject.requireData(): JSONObject {
        // When code differs from AppConfig.successCode, msg (or the fixed fallback when msg is
        // blank) becomes the exception message. On success, a missing data object yields an empty
        // JSONObject.
        val code = optString("code")
        val msg = optString("msg").ifBlank { "请求失败。" }

        if (code != AppConfig.successCode) {
            throw AuthError.Backend(code = code, message = msg)
        }

        return optJSONObject("data") ?: JSONObject()
    }

    private fun buildPairingQrContent(ticket: String, deviceName: String): String {
        return buildString {
            append("${AppConfig.pairQrScheme}://${AppConfig.pairQrHost}?")
            append("t=")
            append(ticket)
            append("&dt=")
            append(AppConfig.deviceType)
            append("&dn=")
            append(URLEncoder.encode(deviceName, StandardCharsets.UTF_8.name()))
        }
    }
}
