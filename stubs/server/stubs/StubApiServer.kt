// Stand-in for the Telrimex API server, on 127.0.0.1 with everything in memory: register,
// auth/claim, plans, me, orders, events, and the update feed with its APK. Its payment stand-in
// answers unpaid: an order stays pending until a test's own call to markPaid; block is a test's
// own call too. The tests and the start command point the app at it with telrimex.api.url.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer : AutoCloseable {
    class Device(val id: String, val hash: String, val publicKey: String, val address: String) {
        @Volatile var token: String? = null
        @Volatile var blocked = false
        @Volatile var premiumUntil: String? = null
    }

    class Order(val id: String, val device: Device, val plan: JSONObject) {
        @Volatile var status = "pending"
    }

    private class ApiError(val code: Int, message: String) : Exception(message)

    val devices = ConcurrentHashMap<String, Device>()
    val orders = ConcurrentHashMap<String, Order>()
    val events = CopyOnWriteArrayList<String>()
    /** Each client_token that a claim sent, in order. */
    val claimTokens = CopyOnWriteArrayList<String>()
    /** A test's own switch: while set, every claim fails as if the service were down. */
    @Volatile var refuseClaims = false
    private val plans = JSONArray()
        .put(JSONObject().put("id", "month").put("title", "Premium на месяц").put("duration_days", 30).put("amount_minor", 29900).put("currency", "RUB"))
        .put(JSONObject().put("id", "year").put("title", "Premium на год").put("duration_days", 365).put("amount_minor", 249000))
    @Volatile private var update = JSONObject().put("version_code", 14).put("version_name", "0.4.6-rc1")
    @Volatile private var apk: ByteArray? = null
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** The update feed offers this build from now on, and serves [file] as its APK. */
    fun publishUpdate(versionCode: Int, versionName: String, file: ByteArray) {
        apk = file
        update = JSONObject().put("version_code", versionCode).put("version_name", versionName)
    }

    fun block(deviceId: String) {
        devices.getValue(deviceId).blocked = true
    }

    /** The payment provider reports the order paid: its device gets Premium for the plan's days. */
    fun markPaid(orderId: String) {
        val order = orders.getValue(orderId)
        order.status = "paid"
        order.device.premiumUntil = LocalDate.now().plusDays(order.plan.getLong("duration_days")).toString()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, body) = try {
            200 to when ("${exchange.requestMethod} $path") {
                "POST /v1/register" -> register(JSONObject(request))
                "POST /v1/auth/claim" -> claim(JSONObject(request))
                "GET /v1/plans" -> plans
                "GET /v1/me" -> account(device(exchange))
                "POST /v1/orders" -> createOrder(device(exchange), JSONObject(request))
                "POST /v1/events" -> JSONObject().also { events.add(JSONObject(request).getString("event_name")) }
                "GET /v1/app/latest" -> JSONObject(update.toString()).put("apk_url", "$url/v1/app/telrimex.apk")
                "GET /v1/app/telrimex.apk" -> apk ?: throw ApiError(404, "Нет файла обновления")
                else -> if (exchange.requestMethod == "GET" && path.startsWith("/v1/orders/")) {
                    orderJson(orders[path.removePrefix("/v1/orders/")]?.takeIf { it.device == device(exchange) }
                        ?: throw ApiError(404, "Заказ не найден"))
                } else {
                    throw ApiError(404, "Не найдено")
                }
            }
        } catch (error: ApiError) {
            error.code to JSONObject().put("detail", error.message)
        } catch (error: Exception) {
            400 to JSONObject().put("detail", "Неверный запрос: ${error.message}")
        }
        val bytes = if (body is ByteArray) body else body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/vnd.android.package-archive" else "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun register(request: JSONObject): JSONObject {
        val id = request.getString("device_id")
        val publicKey = request.getString("public_key")
        val device = synchronized(devices) {
            devices.getOrPut(id) { Device(id, request.getString("device_hash"), publicKey, "10.66.0.${devices.size + 2}/32") }
        }
        if (device.blocked) throw ApiError(403, "Доступ к Telrimex приостановлен")
        if (device.publicKey != publicKey) throw ApiError(409, "Устройство уже зарегистрировано с другим ключом")
        return account(device)
            .put("address", device.address).put("dns", "10.66.0.1").put("mtu", 1280)
            .put("jc", 4).put("jmin", 40).put("jmax", 70).put("s1", 15).put("s2", 37)
            .put("h1", 1106457265).put("h2", 249455488).put("h3", 1209847463).put("h4", 1646644382)
            .put("server_public_key", SERVER_PUBLIC_KEY).put("endpoint", "wg.tunnel-service.example:51820")
    }

    private fun claim(request: JSONObject): JSONObject {
        val device = devices[request.getString("device_id")] ?: throw ApiError(404, "Устройство не зарегистрировано")
        if (device.publicKey != request.getString("public_key")) throw ApiError(403, "Ключ устройства не совпадает")
        val token = request.getString("client_token")
        claimTokens.add(token)
        if (refuseClaims) throw ApiError(503, "Сервис временно недоступен")
        synchronized(device) {
            if (device.token != null && device.token != token) throw ApiError(409, "Токен устройства уже выдан")
            device.token = token
        }
        return JSONObject().put("device_token", token)
    }

    private fun device(exchange: HttpExchange): Device {
        val token = exchange.requestHeaders.getFirst("X-Telrimex-Device-Token")
        val hash = exchange.requestHeaders.getFirst("X-Telrimex-Device-Hash")
        return devices.values.firstOrNull { it.token != null && it.token == token && it.hash == hash }
            ?: throw ApiError(401, "Неизвестный токен устройства")
    }

    private fun account(device: Device) = JSONObject()
        .put("plan", if (device.premiumUntil != null) "premium" else "free")
        .put("premium_active", device.premiumUntil != null)
        .put("subscription_expires_at", device.premiumUntil ?: JSONObject.NULL)
        .put("remaining_bytes", FREE_BYTES)
        .put("free_used_bytes", 0)
        .put("total_used_bytes", 0)
        .put("blocked", device.blocked)
        .put("manual_blocked", device.blocked)

    private fun createOrder(device: Device, request: JSONObject): JSONObject {
        val planId = request.getString("plan_id")
        val plan = (0 until plans.length()).map { plans.getJSONObject(it) }.firstOrNull { it.getString("id") == planId }
            ?: throw ApiError(404, "Тариф не найден")
        if (!request.optString("receipt_email").contains('@')) throw ApiError(422, "Укажите email для чека")
        val order = Order(UUID.randomUUID().toString(), device, plan)
        orders[order.id] = order
        return orderJson(order)
    }

    private fun orderJson(order: Order) = JSONObject()
        .put("order_id", order.id)
        .put("plan_id", order.plan.getString("id"))
        .put("amount_minor", order.plan.getLong("amount_minor"))
        .put("currency", order.plan.optString("currency", "RUB"))
        .put("duration_days", order.plan.getInt("duration_days"))
        .put("status", order.status)
        .put("provider", "stub")
        .put("checkout_url", if (order.status == "pending") "https://pay.billing.example/checkout/${order.id}" else JSONObject.NULL)

    companion object {
        const val FREE_BYTES = 10_737_418_240L
        private const val SERVER_PUBLIC_KEY = "HIgo9xNzJMWLKASShiTqIybxZ0U3wGLiUeJ1PKf8ykw="
    }
}
