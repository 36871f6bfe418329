/*
 * Persists app preferences in one Preferences DataStore attached to the Context and exposes them
 * as a Flow of AppSettings, filling defaults for missing keys. Each setter writes one key in its
 * own edit transaction. The user id is created on first request and then reused.
 */
package com.welnovo.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

class SettingsStore(
    private val context: Context,
) {
    /**
     * Re-emits on every DataStore change. Absent keys fall back to defaults, so sound is on and
     * insecure TLS is off until set.
     */
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { prefs ->
        AppSettings(
            baseUrl = prefs[Keys.BASE_URL] ?: DEFAULT_BASE_URL,
            authToken = prefs[Keys.AUTH_TOKEN] ?: "",
            allowInsecureTls = prefs[Keys.ALLOW_INSECURE_TLS] ?: false,
            soundOnFinish = prefs[Keys.SOUND_ON_FINISH] ?: true,
            userId = prefs[Keys.USER_ID] ?: "",
        )
    }

    /** Возвращает стабильный UUID пользователя, создавая при первом обращении. */
    suspend fun getOrCreateUserId(): String {
        val existing = context.settingsDataStore.data.first()[Keys.USER_ID]
        // A missing or blank stored id counts as absent, so an empty value is replaced by a fresh
        // UUID.
        if (!existing.isNullOrBlank()) return existing
        val generated = UUID.randomUUID().toString()
        context.settingsDataStore.edit { it[Keys.USER_ID] = generated }
        return generated
    }

    suspend fun setBaseUrl(url: String) {
        // Surrounding spaces and all trailing slashes are removed, e.g. " host/api// " is stored
        // as "host/api".
        context.settingsDataStore.edit { it[Keys.BASE_URL] = url.trim().trimEnd('/') }
    }

    suspend fun setAuthToken(token: String) {
        context.settingsDataStore.edit { it[Keys.AUTH_TOKEN] = token.trim() }
    }

    suspend fun setAllowInsecureTls(allow: Boolean) {
        context.settingsDataStore.edit { it[Keys.ALLOW_INSECURE_TLS] = allow }
    }

    suspend fun setSoundOnFinish(enabled: Boolean) {
        context.settingsDataStore.edit { it[Keys.SOUND_ON_FINISH] = enabled }
    }

    private object Keys {
        val BASE_URL = stringPreferencesKey("base_url")
        val AUTH_TOKEN = stringPreferencesKey("auth_token")
        val ALLOW_INSECURE_TLS = booleanPreferencesKey("allow_insecure_tls")
        val SOUND_ON_FINISH = booleanPreferencesKey("sound_on_finish")
        val USER_ID = stringPreferencesKey("user_id")
    }
}

/**
 * The top-level delegate yields one DataStore for this file name, shared by every SettingsStore
 * instance.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "welnovo_settings")

const val DEFAULT_BASE_URL = "https://203.0.113.10"
