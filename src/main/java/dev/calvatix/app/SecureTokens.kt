package dev.calvatix.app

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the sign-in session (tokens, expiresAt, user) in a private preferences file of the app, so
 * it survives restarts. An unreadable entry reads as no session.
 */
class SecureTokens(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun read(): JSONObject? = prefs.getString("tokens", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun write(data: JSONObject) = prefs.edit().putString("tokens", data.toString()).commit()

    fun clear() = prefs.edit().remove("tokens").commit()
}
