/*
 * Exceptions for auth failures: backend rejections that keep the server code, invalid responses,
 * and transport errors.
 */
package com.melmenix.dinoxwear.auth

sealed class AuthError(message: String) : Exception(message) {
    class Backend(val code: String, message: String) : AuthError(message)
    class InvalidResponse : AuthError("服务端返回了无效响应。")
    class Transport(message: String) : AuthError(message)
}
