// Stand-in for the SmFrendly portal, the server the app talks to, which cannot be had here.
// An in-memory HTTP server on 127.0.0.1 that computes every answer from its own state: accounts,
// days paid, payments, recovery, handoff sessions and the offered app release. Only a test's or
// run's own call to /stub/pay pays an order.
package app.most.phone

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object PortalStub {
    private val PRICE = BigDecimal("5.55")
    private val SERVERS = listOf("fi-1" to "Финляндия", "nl-1" to "Нидерланды")

    private class Refusal(val code: Int, message: String) : Exception(message)

    private class Account(var link: String, var ownerKey: String) {
        val id = "H2-" + hex(6)
        var balance: BigDecimal = BigDecimal.ZERO
        var paidOn: LocalDate? = null
        val recoveryCode = token(18)
        var deviceId = hex(16)
        val referral = token(32)
        var referredBy = ""
        var youtube = false
        val connections = mutableListOf<JSONObject>()
    }

    private class Payment(val id: String, val account: Account, val amount: BigDecimal) {
        var status = "pending"
        var credited = false
        fun json(): JSONObject = JSONObject().put("id", id).put("amount", amount.toPlainString()).put("status", status)
            .put("credited", credited).put("url", "https://yoomoney.ru/checkout/payments/v2/contract?orderId=$id")
    }

    private class Handoff(val secret: String) {
        var recovery: JSONObject? = null
    }

    private val accounts = mutableListOf<Account>()
    private val payments = mutableMapOf<String, Payment>()
    private val handoffs = mutableMapOf<String, Handoff>()
    private var release: Pair<Int, String>? = null
    private var server: HttpServer? = null
    private var base = ""

    /** Starts the server once and gives its base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { handle(it) }
                start()
            }
            base = "http://127.0.0.1:${server!!.address.port}"
        }
        return base
    }

    /** The release that /smf/app/latest offers; null offers none. */
    @Synchronized
    fun offer(versionCode: Int?, versionName: String = "") {
        release = versionCode?.let { it to versionName }
    }

    /** The connection events the account behind this subscription link has received. */
    @Synchronized
    fun connections(link: String): List<JSONObject> = accounts.first { it.link == link }.connections.toList()

    /** The page a recovery QR opens on a phone, before the session; a test may give another. */
    @Volatile
    var recoverPage = "https://lumenway.example/smf/recover/"

    /** The session of the last recovery QR shown: what a phone scanning it would open. */
    @Synchronized
    fun lastSession(): String = handoffs.keys.last()

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (code, reply) = try {
            if (path == "/smf/app/file") return send(exchange, 200, file())
            val body = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }.ifBlank { "{}" }.let(::JSONObject)
            200 to route(path, body)
        } catch (refusal: Refusal) {
            refusal.code to JSONObject().put("message", refusal.message)
        } catch (error: Exception) {
            400 to JSONObject().put("message", "Неверный запрос: ${error.message}")
        }
        send(exchange, code, reply.toString().toByteArray(Charsets.UTF_8))
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, body: JSONObject): JSONObject = when {
        path.startsWith("/smf/portal/") -> path.removePrefix("/smf/portal/").let { verify(body, "portal/$it"); portal(it, body) }
        path == "/smf/referral" -> verify(body, "portal/account").let { referral(body) }
        path == "/smf/handoff/start" -> startHandoff(body)
        path == "/smf/handoff/claim" -> claim(body)
        path == "/smf/handoff/submit" -> submit(body)
        path == "/smf/app/latest" -> release?.let { (code, name) ->
            JSONObject().put("version_code", code).put("version_name", name).put("url", "$base/smf/app/file")
        } ?: throw Refusal(404, "Сведений о версии нет")
        path == "/stub/pay" -> pay(body)
        else -> throw Refusal(404, "Нет такого адреса")
    }

    /** Checks the device signature the way the portal would: against the key the proof carries. */
    private fun verify(body: JSONObject, operation: String) {
        val proof = body.optJSONObject("smf_device") ?: throw Refusal(401, "Запрос не подписан")
        val key = proof.getJSONObject("public_key")
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(BigInteger(1, decode(key.getString("n"))), BigInteger(1, decode(key.getString("e")))))
        val valid = proof.optString("operation") == operation && Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update(HardwareBinding.message(body, proof))
            verify(decode(proof.getString("signature")))
        }
        if (!valid) throw Refusal(401, "Подпись устройства неверна")
    }

    private fun portal(operation: String, body: JSONObject): JSONObject {
        if (operation == "signup") {
            val account = Account(newLink(), body.getString("owner_key"))
            accounts += account
            return cabinet(account).put("subscription", account.link)
        }
        val account = account(body)
        return when (operation) {
            "account" -> body.optJSONObject("smf_connection")?.let {
                account.connections += it
                JSONObject().put("smf_connection_accepted", true)
            } ?: cabinet(account)
            "connect" -> connect(account, body.optString("server"))
            "payment" -> {
                val amount = body.optString("amount").toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
                    ?: throw Refusal(400, "Неверная сумма")
                val payment = Payment(hex(16), account, amount.setScale(2, RoundingMode.DOWN))
                payments[payment.id] = payment
                JSONObject().put("payment", payment.json())
            }
            "payment-status" -> JSONObject().put("payment", payments[body.optString("order_id")]
                ?.takeIf { it.account === account }?.json() ?: throw Refusal(404, "Платёж не найден"))
            "owner-recover" -> recover(account, body)
            "youtube" -> {
                account.youtube = body.getBoolean("enabled")
                JSONObject().put("youtube", JSONObject().put("enabled", account.youtube).put("account", account.id))
            }
            else -> throw Refusal(404, "Неизвестная операция")
        }
    }

    private fun account(body: JSONObject): Account =
        accounts.firstOrNull { it.link == body.optString("subscription") } ?: throw Refusal(404, "Подписка не найдена")

    private fun today(): LocalDate = LocalDate.now(ZoneOffset.ofHours(3))

    private fun cabinet(account: Account): JSONObject {
        val monthly = JSONArray((1..3).map { devices ->
            JSONObject().put("devices", devices).put("monthly_estimate",
                PRICE.multiply(BigDecimal(devices * 365)).divide(BigDecimal(12), 2, RoundingMode.HALF_UP).toPlainString())
        })
        return JSONObject().put("id", account.id)
            .put("tunnel", JSONObject().put("available_balance", account.balance.toPlainString())
                .put("daily_price", PRICE.toPlainString()).put("active_devices", 1)
                .put("maximum_daily_price", PRICE.toPlainString()).put("today_paid", account.paidOn == today()))
            .put("wallet", JSONObject().put("balance", account.balance.toPlainString()))
            .put("server_now", System.currentTimeMillis() / 1000)
            .put("servers", JSONArray(SERVERS.map { (id, name) -> JSONObject().put("id", id).put("name", name) }))
            .put("monthly", monthly)
            .put("recovery_code", account.recoveryCode).put("device_id", account.deviceId)
            .put("referral_code", account.referral)
    }

    /** A day with traffic is charged once, on its first connection. */
    private fun connect(account: Account, server: String): JSONObject {
        if (server.isNotEmpty() && SERVERS.none { it.first == server }) throw Refusal(404, "Сервер не найден")
        if (account.paidOn != today()) {
            if (account.balance < PRICE) throw Refusal(402, "Для дня с трафиком нужно ${PRICE.toPlainString()} ₽.")
            account.balance -= PRICE
            account.paidOn = today()
        }
        return JSONObject().put("server", server.ifEmpty { SERVERS.first().first })
    }

    private fun recover(account: Account, body: JSONObject): JSONObject {
        if (body.optString("code") != account.recoveryCode) throw Refusal(403, "Неверный код восстановления")
        if (body.optBoolean("preview_recovery")) {
            return JSONObject().put("id", account.id).put("balance", account.balance.toPlainString())
                .put("previous_device", account.deviceId)
        }
        if (!body.optBoolean("move_installation")) throw Refusal(400, "Неизвестный запрос восстановления")
        account.link = newLink()
        account.ownerKey = body.getString("new_owner_key")
        account.deviceId = hex(16)
        return JSONObject().put("subscription", account.link).put("moved", true).put("device_id", account.deviceId)
    }

    private fun referral(body: JSONObject): JSONObject {
        val account = account(body)
        val referrer = accounts.firstOrNull { it.referral == body.optString("referral") }
            ?: throw Refusal(404, "Приглашение не найдено")
        if (referrer === account) throw Refusal(409, "Нельзя применить своё приглашение")
        account.referredBy = referrer.id
        return JSONObject().put("referred_by", referrer.id)
    }

    private fun startHandoff(body: JSONObject): JSONObject {
        if (body.optString("name").isBlank()) throw Refusal(400, "Нет имени устройства")
        val session = hex(16)
        val secret = token(24)
        handoffs[session] = Handoff(secret)
        return JSONObject().put("session", session).put("secret", secret)
            .put("url", "$recoverPage$session")
    }

    private fun handoff(body: JSONObject): Handoff =
        handoffs[body.optString("session")] ?: throw Refusal(404, "Сессия восстановления не найдена")

    private fun claim(body: JSONObject): JSONObject {
        val handoff = handoff(body)
        if (handoff.secret != body.optString("secret")) throw Refusal(403, "Сессия восстановления недействительна")
        val recovery = handoff.recovery ?: return JSONObject().put("phase", "waiting")
        return JSONObject().put("phase", "claiming").put("recovery", recovery)
    }

    /** The phone side: a recovery code pasted on the page the QR opens. */
    private fun submit(body: JSONObject): JSONObject {
        val handoff = handoff(body)
        val code = try {
            JSONObject(String(decode(body.getString("recovery").trim().removePrefix("SMF-")), Charsets.UTF_8))
        } catch (_: Exception) {
            throw Refusal(400, "Код восстановления повреждён")
        }
        if (code.optString("account").isEmpty() || code.optString("code").isEmpty()) throw Refusal(400, "Код восстановления повреждён")
        handoff.recovery = JSONObject().put("account", code.getString("account")).put("code", code.getString("code"))
            .put("device", code.optString("device"))
        return JSONObject().put("phase", "submitted")
    }

    private fun pay(body: JSONObject): JSONObject {
        val payment = payments[body.optString("order_id")] ?: throw Refusal(404, "Платёж не найден")
        when (body.optString("status")) {
            "succeeded" -> if (!payment.credited) {
                payment.account.balance += payment.amount
                payment.credited = true
                payment.status = "succeeded"
            }
            "canceled" -> payment.status = "canceled"
            else -> throw Refusal(400, "Неизвестный статус")
        }
        return JSONObject().put("payment", payment.json())
    }

    private fun file(): ByteArray {
        val (code, name) = release ?: throw Refusal(404, "Сведений о версии нет")
        return "SmFrendly $name ($code)\n".repeat(2048).toByteArray(Charsets.UTF_8)
    }

    private fun newLink() = "$base/sub/" + token(24)
    private fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
    private fun token(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { SecureRandom().nextBytes(it) })
    private fun hex(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
