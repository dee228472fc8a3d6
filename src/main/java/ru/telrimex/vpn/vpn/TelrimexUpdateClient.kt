/*
 * Reads the update feed's latest build as JSON and maps version_code, version_name and apk_url
 * into a TelrimexUpdate. A non-2xx status throws IOException, and a missing field throws from
 * JSONObject. The connection is disconnected either way.
 */
package ru.telrimex.vpn.vpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client for the update feed. Blocks the calling thread on network I/O.
 */
class TelrimexUpdateClient {
    fun latest(): TelrimexUpdate {
        val connection = (URL("$API_BASE_URL/v1/app/latest").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Telrimex API error $code")
            val root = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            return TelrimexUpdate(
                versionCode = root.getInt("version_code"),
                versionName = root.getString("version_name"),
                apkUrl = root.getString("apk_url"),
            )
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * The base is read on every access, so setting the telrimex.api.url system property
         * redirects later calls.
         */
        private val API_BASE_URL: String get() = System.getProperty("telrimex.api.url") ?: "https://api.updates.example"
    }
}
