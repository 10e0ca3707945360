/*
 * Keeps this installation's ID and the latest FCM token in one private SharedPreferences file.
 * Each call reopens that file, and writes use apply, which persists them asynchronously.
 */
package id.pelbetor.app.nativeqa

import android.content.Context

import java.util.UUID

object NativePushState {
    private const val PREFS = "pelbetor_native_push_v1"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val KEY_INSTALLATION_ID = "installation_id"

    fun installationId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = preferences.getString(KEY_INSTALLATION_ID, null)
        // ID tersimpan hanya dipakai ulang bila formatnya UUID yang valid.
        if (!stored.isNullOrBlank() && runCatching { UUID.fromString(stored) }.isSuccess) return stored
        // A new random UUID is generated when the stored value is missing, blank or not parseable.
        // It is saved, so later calls return the same one.
        return UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_INSTALLATION_ID, it).apply()
        }
    }

    fun saveFcmToken(context: Context, token: String) {
        val clean = token.trim()
        // A blank token is ignored, which keeps any token already stored.
        if (clean.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FCM_TOKEN, clean)
            .apply()
    }

    fun fcmToken(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_FCM_TOKEN, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }
}
