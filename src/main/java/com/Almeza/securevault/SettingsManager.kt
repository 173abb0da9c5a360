/*
 * Stores an auto-lock timeout in milliseconds and a dark-mode string in the context's DataStore.
 * Each setting is read as a Flow that re-emits on every store change and falls back to a default
 * when unset. Each is written by a suspend setter.
 */
package com.Almeza.securevault

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsManager(private val context: Context) {

    companion object {
        val AUTO_LOCK_TIMEOUT = longPreferencesKey("auto_lock_timeout")
        val DARK_MODE = stringPreferencesKey("dark_mode")
    }

    val autoLockTimeout: Flow<Long> = context.dataStore.data.map { preferences ->
        preferences[AUTO_LOCK_TIMEOUT] ?: 60_000L // Default 1 min
    }

    val darkMode: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[DARK_MODE] ?: "system"
    }

    suspend fun setAutoLockTimeout(timeout: Long) {
        // edit applies the change as one transaction, so collectors of both flows see the new
        // value afterwards.
        context.dataStore.edit { preferences ->
            preferences[AUTO_LOCK_TIMEOUT] = timeout
        }
    }

    suspend fun setDarkMode(mode: String) {
        context.dataStore.edit { preferences ->
            preferences[DARK_MODE] = mode
        }
    }
}
