/*
 * Sends a small allow-listed set of app events as JSON POSTs, each tagged with a hashed device id
 * and a hard-coded version string. trackLifecycle uses shared preferences to decide whether to
 * send first_open, update_success and app_open. It then records the current version so a later
 * call can detect an update. track makes the HTTP call synchronously on the calling thread and
 * reports success only for a 2xx reply.
 */
package ru.telrimex.vpn.vpn

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class TelrimexAnalytics(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun trackLifecycle(existingInstallation: Boolean) {
        val lastVersion = prefs.getString(KEY_LAST_VERSION, null)
        val firstOpenSent = prefs.getBoolean(KEY_FIRST_OPEN_SENT, false)
        // For an existing installation, first_open is marked as sent without being sent. Otherwise
        // the flag is set only after a successful send, so a failed attempt is retried on the next
        // call.
        if (!firstOpenSent) {
            if (existingInstallation) {
                prefs.edit().putBoolean(KEY_FIRST_OPEN_SENT, true).apply()
            } else if (track("first_open")) {
                prefs.edit().putBoolean(KEY_FIRST_OPEN_SENT, true).apply()
            }
        } else if (!lastVersion.isNullOrBlank() && lastVersion != "0.4.6-rc1") {
            track("update_success")
        }
        track("app_open")
        prefs.edit().putString(KEY_LAST_VERSION, "0.4.6-rc1").apply()
    }

    fun track(eventName: String): Boolean {
        if (eventName !in ALLOWED_EVENTS) return false
        // Any exception returns false, whether a missing Android ID from anonymousDeviceHash or a
        // network error.
        return runCatching {
            val payload = JSONObject()
                .put("event_name", eventName)
                .put("device_hash", anonymousDeviceHash())
                .put("app_version", "0.4.6-rc1")
                .put("platform", "android")
                .toString()
            val connection = URL("$API_BASE_URL/v1/events").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            try {
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(payload)
                }
                connection.responseCode in 200..299
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    // SHA-256 of the Android ID salted with the package name, so the raw ID is never sent.
    private fun anonymousDeviceHash(): String {
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        require(androidId.isNotBlank()) { "Android device id unavailable" }
        val source = "telrimex:v1|${appContext.packageName}|$androidId"
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
        // Masking gives each byte two hex digits, for example byte -1 becomes ff, so the result is
        // 64 characters long.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    companion object {
        /**
         * The property is read on each access, so a system property set at runtime overrides the
         * default.
         */
        private val API_BASE_URL: String get() = System.getProperty("telrimex.api.url") ?: "https://api.vpn-service.example"
        private const val PREFS = "telrimex-analytics"
        private const val KEY_FIRST_OPEN_SENT = "first-open-sent"
        private const val KEY_LAST_VERSION = "last-version"
        private val ALLOWED_EVENTS = setOf(
            "first_open",
            "app_open",
            "connect_tap",
            "connect_success",
            "premium_open",
            "payment_started",
            "payment_success",
            "update_started",
            "update_success",
        )
    }
}
