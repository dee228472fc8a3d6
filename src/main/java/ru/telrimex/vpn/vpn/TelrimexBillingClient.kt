/*
 * Talks to a billing HTTP API for plans, account status and orders, and keeps device-side state in
 * a private SharedPreferences file. Each authenticated call reads the stored device token, sends
 * it with a hashed device identifier as headers through request, and parses the JSON reply into a
 * data class. getAccountStatus saves every fresh status so that cachedAccountStatus can return it
 * later without the network. createOrder remembers a pending order id, and syncPendingOrder polls
 * that order and forgets the id once its status is no longer "pending". Apart from listPlans and
 * the preference readers, every call needs a non-blank device token already stored.
 */
package ru.telrimex.vpn.vpn

import android.content.Context
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class TelrimexBillingClient(context: Context) {
    /**
     * Holding the application context rather than the one passed in keeps the client from
     * retaining a shorter-lived Context.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The plans call sends no device headers. The fields id, title, duration_days and amount_minor
     * are required, so a plan missing any of them throws JSONException, while currency falls back
     * to "RUB".
     */
    fun listPlans(): List<TelrimexPlan> {
        val root = JSONArray(request("GET", "$API_BASE_URL/v1/plans"))
        val plans = mutableListOf<TelrimexPlan>()
        for (i in 0 until root.length()) {
            val item = root.getJSONObject(i)
            plans.add(
                TelrimexPlan(
                    id = item.getString("id"),
                    title = item.getString("title"),
                    durationDays = item.getInt("duration_days"),
                    amountMinor = item.getLong("amount_minor"),
                    currency = item.optString("currency", "RUB"),
                )
            )
        }
        return plans
    }

    /**
     * An absent token and a blank one both count as no token, which matches the check in the
     * authenticated calls.
     */
    fun hasDeviceToken(): Boolean = !prefs.getString(KEY_DEVICE_TOKEN, null).isNullOrBlank()

    fun cachedAccountStatus(): TelrimexAccountStatus? {
        // Returns null until cacheAccountStatus has run at least once, since only it sets this
        // flag, so the defaults below apply only to keys that were never written.
        if (!prefs.getBoolean(KEY_ACCOUNT_CACHED, false)) return null
        return TelrimexAccountStatus(
            plan = prefs.getString(KEY_ACCOUNT_PLAN, "free") ?: "free",
            premiumActive = prefs.getBoolean(KEY_ACCOUNT_PREMIUM_ACTIVE, false),
            subscriptionExpiresAt = prefs.getString(KEY_ACCOUNT_EXPIRES_AT, null),
            remainingBytes = prefs.getLong(KEY_ACCOUNT_REMAINING_BYTES, 0),
            freeUsedBytes = prefs.getLong(KEY_ACCOUNT_FREE_USED_BYTES, 0),
            totalUsedBytes = prefs.getLong(KEY_ACCOUNT_TOTAL_USED_BYTES, 0),
            blocked = prefs.getBoolean(KEY_ACCOUNT_BLOCKED, false),
            manualBlocked = prefs.getBoolean(KEY_ACCOUNT_MANUAL_BLOCKED, false),
        )
    }

    fun getAccountStatus(): TelrimexAccountStatus {
        // A missing or blank token fails before any network traffic, with an IOException whose
        // message callers can show as it is.
        val token = prefs.getString(KEY_DEVICE_TOKEN, null).takeUnless { it.isNullOrBlank() }
            ?: throw IOException("Сначала подключите Telrimex хотя бы один раз")
        val root = JSONObject(
            request(
                method = "GET",
                url = "$API_BASE_URL/v1/me",
                headers = mapOf(
                    "X-Telrimex-Device-Hash" to anonymousDeviceHash(),
                    "X-Telrimex-Device-Token" to token,
                ),
            )
        )
        // The status is cached only after parsing succeeds, so a failed request or bad reply
        // leaves the previous cache unchanged.
        return parseAccountStatus(root).also(::cacheAccountStatus)
    }

    fun cacheAccountStatus(status: TelrimexAccountStatus) {
        // apply() writes asynchronously. A null subscriptionExpiresAt passed to putString removes
        // that key, so cachedAccountStatus reads null back for it.
        prefs.edit()
            .putBoolean(KEY_ACCOUNT_CACHED, true)
            .putString(KEY_ACCOUNT_PLAN, status.plan)
            .putBoolean(KEY_ACCOUNT_PREMIUM_ACTIVE, status.premiumActive)
            .putString(KEY_ACCOUNT_EXPIRES_AT, status.subscriptionExpiresAt)
            .putLong(KEY_ACCOUNT_REMAINING_BYTES, status.remainingBytes)
            .putLong(KEY_ACCOUNT_FREE_USED_BYTES, status.freeUsedBytes)
            .putLong(KEY_ACCOUNT_TOTAL_USED_BYTES, status.totalUsedBytes)
            .putBoolean(KEY_ACCOUNT_BLOCKED, status.blocked)
            .putBoolean(KEY_ACCOUNT_MANUAL_BLOCKED, status.manualBlocked)
            .apply()
    }

    fun createOrder(planId: String, receiptEmail: String): TelrimexOrder {
        val token = prefs.getString(KEY_DEVICE_TOKEN, null).takeUnless { it.isNullOrBlank() }
            ?: throw IOException("Сначала подключите Telrimex хотя бы один раз")
        // Only the email is trimmed; planId is sent exactly as given.
        val body = JSONObject()
            .put("plan_id", planId)
            .put("receipt_email", receiptEmail.trim())
            .toString()
        val root = JSONObject(
            request(
                method = "POST",
                url = "$API_BASE_URL/v1/orders",
                body = body,
                headers = mapOf(
                    "X-Telrimex-Device-Hash" to anonymousDeviceHash(),
                    "X-Telrimex-Device-Token" to token,
                ),
            )
        )
        val order = parseOrder(root)
        // Only a "pending" order is remembered, and a newer pending order overwrites the earlier
        // id, so at most one order is tracked.
        if (order.status == "pending") {
            prefs.edit().putString(KEY_PENDING_ORDER_ID, order.orderId).apply()
        }
        return order
    }

    fun syncPendingOrder(): TelrimexOrder? {
        // With no stored id there is nothing to sync, so the method returns null without a
        // request.
        val pendingOrderId = prefs.getString(KEY_PENDING_ORDER_ID, null).takeUnless { it.isNullOrBlank() } ?: return null
        val order = getOrder(pendingOrderId)
        // While the server still reports "pending" the id is kept and the next call polls again.
        // Any other status clears it. If getOrder throws, the id stays stored.
        if (order.status != "pending") {
            prefs.edit().remove(KEY_PENDING_ORDER_ID).apply()
        }
        return order
    }

    fun getOrder(orderId: String): TelrimexOrder {
        val token = prefs.getString(KEY_DEVICE_TOKEN, null).takeUnless { it.isNullOrBlank() }
            ?: throw IOException("Нет токена устройства")
        val root = JSONObject(
            request(
                method = "GET",
                url = "$API_BASE_URL/v1/orders/$orderId",
                headers = mapOf(
                    "X-Telrimex-Device-Hash" to anonymousDeviceHash(),
                    "X-Telrimex-Device-Token" to token,
                ),
            )
        )
        return parseOrder(root)
    }

    private fun parseOrder(root: JSONObject) = TelrimexOrder(
        orderId = root.getString("order_id"),
        planId = root.getString("plan_id"),
        amountMinor = root.getLong("amount_minor"),
        currency = root.optString("currency", "RUB"),
        durationDays = root.getInt("duration_days"),
        status = root.getString("status"),
        provider = root.getString("provider"),
        checkoutUrl = root.optString("checkout_url").takeIf { it.isNotBlank() && it != "null" },
    )

    private fun parseAccountStatus(root: JSONObject) = TelrimexAccountStatus(
        plan = root.optString("plan", "free"),
        premiumActive = root.optBoolean("premium_active", false),
        subscriptionExpiresAt = root.optString("subscription_expires_at").takeIf { it.isNotBlank() && it != "null" },
        remainingBytes = root.optLong("remaining_bytes", 0),
        freeUsedBytes = root.optLong("free_used_bytes", 0),
        totalUsedBytes = root.optLong("total_used_bytes", 0),
        blocked = root.optBoolean("blocked", false),
        manualBlocked = root.optBoolean("manual_blocked", false),
    )

    // SHA-256 hex of package name and ANDROID_ID, so the raw device id never leaves the device.
    private fun anonymousDeviceHash(): String {
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // require throws IllegalArgumentException, not IOException, when ANDROID_ID is empty.
        require(androidId.isNotBlank()) { "Android device id unavailable" }
        // Including the package name means the same device gives a different hash under a
        // different package.
        val source = "telrimex:v1|${appContext.packageName}|$androidId"
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff". The
        // 32 digest bytes give 64 hex characters.
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    private fun request(
        method: String,
        url: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Each timeout is 8000 ms, one for connecting and one for reading.
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            // Caller headers are set after Accept, so a caller-supplied Accept would replace it.
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
            // doOutput must be set before the output stream is opened. The GET calls here pass no
            // body.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            body?.let {
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(it)
                }
            }
            val code = connection.responseCode
            // errorStream can be null, for example when there is no error body, so the safe calls
            // and orEmpty turn that into "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // A non-JSON error body makes JSONObject throw, and runCatching turns that into
                // the generic "Telrimex API error <code>" message.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                // For example, a 403 reply of {"detail":"blocked"} throws IOException("blocked").
                // A 403 with an empty body, or JSON without detail, throws "Telrimex API error
                // 403".
                throw IOException(detail.takeUnless { it.isNullOrBlank() } ?: "Telrimex API error $code")
            }
            return text
        } finally {
            // Runs after a successful return and on every thrown path.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * A getter rather than a stored value, so the system property is read on each access and
         * can redirect calls at runtime. Without the property the built-in default is used.
         */
        private val API_BASE_URL: String get() = System.getProperty("telrimex.api.url") ?: "https://api.billing.example"
        /**
         * All keys below share this one preferences file.
         */
        private const val PREFS = "telrimex-provisioning"
        private const val KEY_PENDING_ORDER_ID = "pending-order-id"
        private const val KEY_DEVICE_TOKEN = "device-token"
        private const val KEY_ACCOUNT_CACHED = "account-cached"
        private const val KEY_ACCOUNT_PLAN = "account-plan"
        private const val KEY_ACCOUNT_PREMIUM_ACTIVE = "account-premium-active"
        private const val KEY_ACCOUNT_EXPIRES_AT = "account-subscription-expires-at"
        private const val KEY_ACCOUNT_REMAINING_BYTES = "account-remaining-bytes"
        private const val KEY_ACCOUNT_FREE_USED_BYTES = "account-free-used-bytes"
        private const val KEY_ACCOUNT_TOTAL_USED_BYTES = "account-total-used-bytes"
        private const val KEY_ACCOUNT_BLOCKED = "account-blocked"
        private const val KEY_ACCOUNT_MANUAL_BLOCKED = "account-manual-blocked"
    }
}
