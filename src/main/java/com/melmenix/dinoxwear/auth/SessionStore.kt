/*
 * Keeps the login session and an install device id as strings in the shared session Preferences
 * DataStore. currentSession reads one snapshot, treats a blank token as no session, and erases the
 * session keys when the rebuilt AuthSession reports itself expired. saveSession and clearSession
 * each write those same keys in one edit transaction. The device id sits under its own key, so
 * clearing the session leaves it in place.
 */
package com.melmenix.dinoxwear.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * One Preferences DataStore per process holds the session and the device id.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    suspend fun currentSession(): AuthSession? {
        // first() takes a single snapshot instead of keeping collection open, so writes made after
        // this read are not seen here.
        val preferences = context.dataStore.data.first()
        // A missing or whitespace-only token becomes an empty string, so both mean no session.
        val token = preferences[Keys.token]?.trim().orEmpty()
        if (token.isEmpty()) {
            return null
        }

        val session = AuthSession(
            token = token,
            expireAt = preferences[Keys.expireAt],
            userNo = preferences[Keys.userNo],
        )
        // On expiry the stale keys are removed before returning null, so the next call finds no
        // token.
        if (session.isExpired()) {
            clearSession()
            return null
        }
        return session
    }

    suspend fun saveSession(session: AuthSession) {
        context.dataStore.edit { preferences ->
            preferences[Keys.token] = session.token
            // Null or blank optional fields remove their key, so an expireAt or userNo left from
            // an earlier session is not kept.
            preferences.setOrRemove(Keys.expireAt, session.expireAt)
            preferences.setOrRemove(Keys.userNo, session.userNo)
        }
    }

    suspend fun clearSession() {
        context.dataStore.edit { preferences ->
            preferences.remove(Keys.token)
            preferences.remove(Keys.expireAt)
            preferences.remove(Keys.userNo)
        }
    }

    suspend fun readDeviceId(): String? {
        val preferences = context.dataStore.data.first()
        val deviceId = preferences[Keys.deviceId]
        // A stored blank id is returned as null, just like a missing one.
        return deviceId?.ifBlank { null }
    }

    suspend fun saveDeviceId(deviceId: String) {
        context.dataStore.edit { preferences ->
            preferences[Keys.deviceId] = deviceId
        }
    }

    private fun MutablePreferences.setOrRemove(key: Preferences.Key<String>, value: String?) {
        if (value.isNullOrBlank()) {
            remove(key)
        } else {
            this[key] = value
        }
    }

    // These key names identify data already on disk; renaming one leaves earlier values unread.
    private object Keys {
        val token = stringPreferencesKey("auth.token")
        val expireAt = stringPreferencesKey("auth.expire_at")
        val userNo = stringPreferencesKey("auth.user_no")
        val deviceId = stringPreferencesKey("install.device_id")
    }
}
