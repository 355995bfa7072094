package com.belvirel.schools.data

import android.content.Context

/**
 * Keeps the session token in the app's private preferences.
 */
class SessionVault(context: Context) {
    private val preferences = context.getSharedPreferences("metis-session", Context.MODE_PRIVATE)

    fun save(token: String) = preferences.edit().putString("token", token).apply()

    fun read(): String? = preferences.getString("token", null)?.takeIf { it.isNotBlank() }

    fun hasSession() = read() != null

    fun clear() = preferences.edit().remove("token").apply()
}
