package app.most.phone

import android.content.Context
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The account on the SmFrendly portal: subscription links, device identity and signed portal calls. */
object TunnelAccount {
    /** The portal refused the request (a 4xx reply); retrying will not help. */
    class AccountError(message: String) : IOException(message)

    private val client = OkHttpClient.Builder().callTimeout(40, TimeUnit.SECONDS).build()

    fun nativeLink(link: String): Boolean {
        val prefix = "${SmFrendly.SITE}/sub/"
        return link.startsWith(prefix) && Regex("[A-Za-z0-9_-]{16,128}").matches(link.removePrefix(prefix))
    }

    fun subscription(context: Context): String = PairingStore.loadValue(context, "subscription")
    fun ownerSubscription(context: Context): String = PairingStore.loadValue(context, "owner-subscription")

    /** The owner subscription, else the active one, whichever is a portal link; "" when neither is. */
    fun portalSubscription(context: Context): String =
        listOf(ownerSubscription(context), subscription(context)).firstOrNull(::nativeLink).orEmpty()

    fun hwid(context: Context): String = made(context, "tunnel-hwid") { "Tunnel-" + UUID.randomUUID() }
    fun deviceSecret(context: Context): String = made(context, "device-secret") { RecoveryInstall.secret() }

    /** Made once and kept, so every later call gives the same value. */
    @Synchronized
    private fun made(context: Context, key: String, make: () -> String): String =
        PairingStore.loadValue(context, key).ifEmpty { make().also { PairingStore.saveValue(context, key, it) } }

    /** The last cabinet the portal gave, an empty object when there is none or it is broken. */
    fun cached(context: Context): JSONObject =
        runCatching { JSONObject(PairingStore.loadValue(context, "portal-account")) }.getOrDefault(JSONObject())

    fun selected(context: Context): String = PairingStore.loadValue(context, "selected-server")
    fun selected(context: Context, id: String) = PairingStore.saveValue(context, "selected-server", id)

    @Throws(IOException::class)
    fun portal(context: Context, operation: String, body: JSONObject, link: String): JSONObject {
        val request = JSONObject(body.toString()).put("subscription", link)
            .put("owner_key", PairingStore.loadValue(context, "owner-key")).put("hwid", hwid(context))
            .put("device_secret", deviceSecret(context))
        val signed = HardwareBinding.sign(context, request, "portal/$operation")
        val call = Request.Builder().url("${SmFrendly.SITE}/smf/portal/$operation")
            .post(signed.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(call).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                val reply = JSONObject(text)
                // A connection report also goes to "account", but its reply is not a cabinet.
                if (operation == "account" && !body.has("smf_connection")) PairingStore.saveValue(context, "portal-account", text)
                return reply
            }
            val message = runCatching { JSONObject(text).optString("message") }.getOrDefault("")
            if (response.code in 400..499) throw AccountError(message.ifBlank { "Аккаунт недоступен" })
            throw IOException(message.ifBlank { "Портал SmFrendly недоступен (${response.code})" })
        }
    }
}
