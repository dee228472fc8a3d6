/*
 * Registers an install with the backend and turns the reply into a tunnel config, falling back to
 * the last stored config when the backend can't be reached. getOrProvision reads or creates the
 * install id and X25519 keypair in one SharedPreferences file, sends them through postJson,
 * renders the reply with buildConfig, caches the config and account fields, then calls
 * ensureDeviceToken. The device token is claimed with a separate request, and its pending slot
 * lets recoverDeviceToken retry the claim later with the same token. anonymousDeviceHash derives a
 * SHA-256 hex string from the package name and ANDROID_ID, and both requests send it.
 */
package ru.telrimex.vpn.vpn

import android.content.Context
import android.provider.Settings
import android.util.Base64
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/**
 * Anonymous, random client identity. No account by default: the first launch
 * mints a random device_id + an AmneziaWG X25519 keypair, the backend assigns an
 * address, and we cache the rendered config so the tunnel survives offline.
 */
class TelrimexProvisioner(context: Context) {
    /**
     * Holding the application context keeps the provisioner from pinning a short-lived context;
     * the content resolver and package name are read from it later.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "TelrimexIdentity"
        // Because this is a getter, the system property is read on every request, so changing it
        // at runtime redirects later calls without a new instance.
        private val API_BASE_URL: String get() = System.getProperty("telrimex.api.url") ?: "https://api.tunnel-service.example"
        private const val PREFS = "telrimex-provisioning"
        private const val KEY_INSTALL_ID = "install-id"
        // This key is read only as a fallback when install-id is missing, and getOrProvision
        // copies its value into install-id.
        private const val LEGACY_KEY_DEVICE_ID = "device-id"
        private const val KEY_DEVICE_TOKEN = "device-token"
        // This slot holds a generated token from its creation until a successful claim, and it is
        // removed in the same edit that stores device-token.
        private const val KEY_PENDING_DEVICE_TOKEN = "pending-device-token"
        private const val KEY_PRIVATE_KEY = "private-key"
        private const val KEY_PUBLIC_KEY = "public-key"
        private const val KEY_LAST_CONFIG = "last-config"
        private const val KEY_REMAINING_BYTES = "remaining-bytes"
        private const val KEY_PLAN = "account-plan"
        private const val KEY_PREMIUM_ACTIVE = "account-premium-active"
        private const val KEY_SUBSCRIPTION_EXPIRES_AT = "account-subscription-expires-at"
    }

    /**
     * Blocks on network I/O and returns either a fresh config or the cached one; it throws when
     * the server rejects the request, when there is no cache to fall back on, or when ANDROID_ID
     * is blank, because that require is not an IOException.
     */
    fun getOrProvision(): ProvisionedTunnel {
        // The id is taken from install-id first, then the legacy device-id, then a fresh random
        // UUID.
        val deviceId = prefs.getString(KEY_INSTALL_ID, null)
            ?: prefs.getString(LEGACY_KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString()
        // When install-id is missing, the chosen id is written so a legacy id is migrated and a
        // new UUID survives restarts; an existing install-id is left as it is.
        if (prefs.getString(KEY_INSTALL_ID, null).isNullOrBlank()) {
            prefs.edit().putString(KEY_INSTALL_ID, deviceId).apply()
        }

        // On-device X25519 keypair. The private key never leaves the phone; only
        // the public half is sent to the server.
        val keyPair = prefs.getString(KEY_PRIVATE_KEY, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { KeyPair(Key.fromBase64(it)) }
            ?: KeyPair().also {
                // This runs only when no private key is stored; later loads rebuild the pair from
                // the private key alone.
                prefs.edit()
                    .putString(KEY_PRIVATE_KEY, it.privateKey.toBase64())
                    .putString(KEY_PUBLIC_KEY, it.publicKey.toBase64())
                    .apply()
            }
        val privateKey = keyPair.privateKey.toBase64()
        val publicKey = keyPair.publicKey.toBase64()
        val deviceHash = anonymousDeviceHash()

        val body = JSONObject()
            .put("device_id", deviceId)
            .put("device_hash", deviceHash)
            .put("public_key", publicKey)
            .put("app_version", "0.4.6-rc1")
            .toString()

        return try {
            val response = postJson("$API_BASE_URL/v1/register", body)
            // buildConfig throws JSONException for a missing required field, and that is not an
            // IOException, so it propagates without the cache fallback.
            val config = buildConfig(response, privateKey)
            // Missing fields default to 0 bytes, the "free" plan and not premium.
            val remainingBytes = response.optLong("remaining_bytes", 0L)
            val plan = response.optString("plan", "free")
            val premiumActive = response.optBoolean("premium_active", false)
            // optString gives "" for an absent key and may give the text "null" for a JSON null,
            // so both become a null expiry.
            val subscriptionExpiresAt = response.optString("subscription_expires_at")
                .takeIf { it.isNotBlank() && it != "null" }
            // The cache is written before the token claim, so the new config is kept even if the
            // claim fails.
            prefs.edit()
                .putString(KEY_LAST_CONFIG, config)
                .putLong(KEY_REMAINING_BYTES, remainingBytes)
                .putString(KEY_PLAN, plan)
                .putBoolean(KEY_PREMIUM_ACTIVE, premiumActive)
                .putString(KEY_SUBSCRIPTION_EXPIRES_AT, subscriptionExpiresAt)
                .apply()
            // The Boolean result is not checked here, so a failed claim does not fail
            // registration.
            ensureDeviceToken(deviceId, deviceHash, publicKey)
            ProvisionedTunnel(
                configText = config,
                remainingBytes = remainingBytes,
                plan = plan,
                premiumActive = premiumActive,
                subscriptionExpiresAt = subscriptionExpiresAt,
            )
        } catch (error: TelrimexApiException) {
            // The API error is rethrown so a server rejection is never masked by the cached
            // config, since TelrimexApiException is itself an IOException caught below.
            throw error
        } catch (error: IOException) {
            // Backend unreachable: keep a previously fetched config so a
            // known-good tunnel can still come up offline.
            val cached = prefs.getString(KEY_LAST_CONFIG, null)?.takeIf { it.isNotBlank() }
                ?: throw error
            // The account fields come from the same cache as the config, which means they reflect
            // the last successful register.
            ProvisionedTunnel(
                configText = cached,
                remainingBytes = prefs.getLong(KEY_REMAINING_BYTES, 0L),
                plan = prefs.getString(KEY_PLAN, "free") ?: "free",
                premiumActive = prefs.getBoolean(KEY_PREMIUM_ACTIVE, false),
                subscriptionExpiresAt = prefs.getString(KEY_SUBSCRIPTION_EXPIRES_AT, null),
            )
        }
    }

    /**
     * contains separates "never registered" (null) from a stored zero balance.
     */
    fun cachedRemainingBytes(): Long? = if (prefs.contains(KEY_REMAINING_BYTES)) {
        prefs.getLong(KEY_REMAINING_BYTES, 0L)
    } else {
        null
    }

    /**
     * Any one of the three keys counts, so installs that only have the legacy id or a key are
     * recognised.
     */
    fun hasExistingInstallation(): Boolean =
        !prefs.getString(KEY_INSTALL_ID, null).isNullOrBlank() ||
            !prefs.getString(LEGACY_KEY_DEVICE_ID, null).isNullOrBlank() ||
            !prefs.getString(KEY_PRIVATE_KEY, null).isNullOrBlank()

    /**
     * Returns the first 8 hex characters of the hash, or "unknown" when ANDROID_ID is blank and
     * require throws.
     */
    fun diagnosticId(): String =
        runCatching { anonymousDeviceHash().take(8) }.getOrDefault("unknown")

    /**
     * Ensures this install has a device_token, claiming one from the stored identity if
     * missing. Performs network I/O, so call it off the main thread.
     */
    fun recoverDeviceToken(): Boolean {
        if (!prefs.getString(KEY_DEVICE_TOKEN, null).isNullOrBlank()) return true
        val deviceId = prefs.getString(KEY_INSTALL_ID, null)
            ?: prefs.getString(LEGACY_KEY_DEVICE_ID, null)
        val privateKey = prefs.getString(KEY_PRIVATE_KEY, null)
        // Without a stored id or private key there is nothing to claim with, so it returns false
        // without touching the network.
        if (deviceId.isNullOrBlank() || privateKey.isNullOrBlank()) return false
        return runCatching {
            // The public key is re-derived from the private key rather than read from the
            // public-key preference.
            val publicKey = KeyPair(Key.fromBase64(privateKey)).publicKey.toBase64()
            ensureDeviceToken(deviceId, anonymousDeviceHash(), publicKey)
        }.getOrDefault(false)
    }

    /** Claims a device token for this install; returns whether it is stored. */
    private fun ensureDeviceToken(deviceId: String, deviceHash: String, publicKey: String): Boolean {
        // A claimed token short-circuits the call without any request.
        val existing = prefs.getString(KEY_DEVICE_TOKEN, null)
        if (!existing.isNullOrBlank()) return true
        val token = prefs.getString(KEY_PENDING_DEVICE_TOKEN, null)?.takeIf { it.isNotBlank() }
            ?: generateDeviceToken().also {
                // Persisted before the claim request so later retries reuse the same token.
                prefs.edit().putString(KEY_PENDING_DEVICE_TOKEN, it).commit()
            }
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("device_hash", deviceHash)
            .put("public_key", publicKey)
            .put("client_token", token)
            .toString()
        // Any failure, API errors included, returns false and leaves the pending token stored for
        // the next attempt.
        return runCatching {
            val response = postJson("$API_BASE_URL/v1/auth/claim", body)
            // When the server returns no device_token, the client-generated token is stored
            // instead; commit's success flag becomes the result.
            val stored = response.optString("device_token").takeIf { it.isNotBlank() } ?: token
            prefs.edit()
                .putString(KEY_DEVICE_TOKEN, stored)
                .remove(KEY_PENDING_DEVICE_TOKEN)
                .commit()
        }.getOrDefault(false)
    }

    private fun generateDeviceToken(): String {
        // 32 random bytes encode to 43 URL-safe characters once the padding is dropped.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private fun anonymousDeviceHash(): String {
        val androidId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        ).orEmpty()
        require(androidId.isNotBlank()) { "Android device id unavailable" }
        // Hashing keeps the raw ANDROID_ID off the wire, and the package name in the material ties
        // the hash to this app.
        val material = "telrimex:v1|${appContext.packageName}|$androidId"
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray())
        // Masking each byte to 0..255 makes a negative byte such as -1 format as "ff"; the 32-byte
        // digest yields 64 hex characters.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun postJson(url: String, body: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Connect and read each get 8 seconds; a timeout surfaces as an IOException, which
        // triggers the cache fallback in getOrProvision.
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        return try {
            connection.outputStream.bufferedWriter().use { writer -> writer.write(body) }
            val status = connection.responseCode
            // errorStream can be null, and orEmpty turns that into empty text.
            val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            if (status !in 200..299) {
                // A body that isn't JSON makes the parse fail, so detail is null and the generic
                // message is used; for example, a 503 with an HTML body gives "… API error 503".
                val detail = runCatching { JSONObject(response).optString("detail") }.getOrNull()
                throw TelrimexApiException(
                    status,
                    detail?.takeIf { it.isNotBlank() } ?: "Telrimex API error $status",
                )
            }
            // An empty or non-JSON success body throws JSONException here.
            JSONObject(response)
        } finally {
            // The finally block runs on success and on any thrown error, so the connection is
            // always released.
            connection.disconnect()
        }
    }

    /**
     * Because this subclasses IOException, getOrProvision must catch it before its IOException
     * handler.
     */
    private class TelrimexApiException(val statusCode: Int, message: String) : IOException(message)

    /** Renders the server-assigned params into a wg-quick style config. */
    private fun buildConfig(json: JSONObject, privateKey: String): String =
        buildString {
            appendLine("[Interface]")
            /**
             * The private key is inserted only into the locally rendered text and is never part of
             * a request body.
             */
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = ${json.getString("address")}")
            appendLine("DNS = ${json.getString("dns")}")
            appendLine("MTU = ${json.getInt("mtu")}")
            /**
             * Jc through H4 are required ints, and any missing one throws JSONException.
             */
            appendLine("Jc = ${json.getInt("jc")}")
            appendLine("Jmin = ${json.getInt("jmin")}")
            appendLine("Jmax = ${json.getInt("jmax")}")
            appendLine("S1 = ${json.getInt("s1")}")
            appendLine("S2 = ${json.getInt("s2")}")
            appendLine("H1 = ${json.getInt("h1")}")
            appendLine("H2 = ${json.getInt("h2")}")
            appendLine("H3 = ${json.getInt("h3")}")
            appendLine("H4 = ${json.getInt("h4")}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${json.getString("server_public_key")}")
            appendLine("Endpoint = ${json.getString("endpoint")}")
            /**
             * When the server omits them, these default to routing all IPv4 traffic and sending a
             * keepalive every 25 seconds.
             */
            appendLine("AllowedIPs = ${json.optString("allowed_ips", "0.0.0.0/0")}")
            appendLine("PersistentKeepalive = ${json.optInt("persistent_keepalive", 25)}")
        }
}
