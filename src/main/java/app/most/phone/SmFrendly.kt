/*
 * Provides account helpers around one owner subscription: it formats prices and IDs, and builds
 * and reads "SMF-" recovery codes that carry an account link, a code and an optional device hash
 * as URL-safe Base64 JSON. It also activates the owner subscription, keeps a per-account on/off
 * choice for the tube option, and posts a signed referral request. Codes made by recovery are read
 * back by parseRecovery and recoveryDevice. Both activate and attachReferral start from
 * TunnelAccount.ownerSubscription.
 */
package app.most.phone

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object SmFrendly {
    /**
     * Read once from a system property when the object first loads, with a fixed fallback.
     */
    @JvmField val SITE: String = System.getProperty("smfrendly.site") ?: "https://portal.example"
    const val TARIFF = "5,55 ₽ в день · около 168,81 ₽ в месяц"
    const val PRICE_REASON =
        "В Telegram вы управляете VPN через бота. Здесь всё собрано в отдельном приложении: подключение, оплата, восстановление и поддержка. Разница в цене покрывает развитие и сопровождение приложения."

    @JvmStatic
    fun money(value: String) = runCatching {
        // Truncates rather than rounds, for example "5,559" becomes 5.55 and then "5,55". Any
        // unparsable input is returned unchanged.
        BigDecimal(value.replace(',', '.')).setScale(2, RoundingMode.DOWN).toPlainString().replace('.', ',')
    }.getOrDefault(value)
    /**
     * For example "H2-ab12" becomes "SM-000000000000AB12". Empty input shows "SM-…", and any other
     * ID passes through.
     */
    fun displayId(nativeId: String) = if (nativeId.startsWith("H2-")) "SM-" + nativeId.removePrefix("H2-").uppercase().padStart(16, '0') else nativeId.ifEmpty { "SM-…" }
    @JvmOverloads
    fun recovery(link: String, code: String, device: String = ""): String {
        // A rejected link or a blank code throws IllegalArgumentException before anything is
        // encoded.
        require(TunnelAccount.nativeLink(link) && code.isNotBlank())
        val json = JSONObject().put("v", 1).put("account", link).put("code", code)
        // The device is embedded only when it is exactly 32 lowercase hex characters; otherwise
        // the key is left out.
        if (Regex("[a-f0-9]{32}").matches(device)) json.put("device", device)
        return "SMF-" + Base64.encodeToString(json.toString().toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun recoveryDevice(value: String): String = runCatching {
        // All whitespace is stripped so that codes split across lines still decode, and any
        // failure yields "".
        val payload = value.replace(Regex("\\s+"), "").removePrefix("SMF-")
        val json = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE), Charsets.UTF_8))
        val device = json.optString("device")
        if (Regex("[a-f0-9]{32}").matches(device)) device else ""
    }.getOrDefault("")

    fun parseRecovery(value: String): Pair<String, String> {
        val text = value.trim().replace(Regex("\\s+"), "")
        // Length is capped before decoding so oversized input is never parsed.
        require(text.startsWith("SMF-") && text.length <= 2048) { "Вставьте полный код восстановления SmFrendly" }
        val json = try {
            JSONObject(String(Base64.decode(text.removePrefix("SMF-"), Base64.URL_SAFE), Charsets.UTF_8))
        } catch (e: Exception) { throw IllegalArgumentException("Код восстановления повреждён") }
        val link = json.optString("account"); val code = json.optString("code")
        // Applies the same rules recovery enforces, plus version 1.
        require(json.optInt("v") == 1 && TunnelAccount.nativeLink(link) && code.isNotBlank()) { "Код восстановления повреждён" }
        return link to code
    }

    @Throws(Exception::class)
    fun activate(context: Context) {
        val link = TunnelAccount.ownerSubscription(context)
        require(TunnelAccount.nativeLink(link))
        Subscriptions.activate(context, Subscriptions.rememberH2(context, link, "SmFrendly"))
        // The role is set only after activation succeeds, because a throw above skips it.
        ClientRole.set(context, "owner")
    }

    fun tubeDefault(context: Context) =
        PairingStore.loadValue(context, "smf-tube-opt:" + YouTubeAccess.account(context)) != "off"
    fun tubeChoice(context: Context, enabled: Boolean) {
        PairingStore.saveValue(context, "smf-tube-opt:" + YouTubeAccess.account(context), if (enabled) "on" else "off")
    }

    @Throws(Exception::class)
    fun ensureTube(context: Context) {
        // Requests a configuration only when the option is enabled and none is stored yet.
        if (!tubeDefault(context) || YouTubeAccess.configuration(context) != null) return
        YouTubeAccess.save(context, YouTubeAccess.request(context, true), true)
    }

    @Throws(Exception::class)
    fun attachReferral(context: Context, code: String) {
        // Accepts exactly 43 characters from the URL-safe Base64 alphabet.
        require(Regex("[A-Za-z0-9_-]{43}").matches(code))
        val body = JSONObject().put("referral", code).put("subscription", TunnelAccount.ownerSubscription(context))
            .put("owner_key", PairingStore.loadValue(context, "owner-key")).put("hwid", TunnelAccount.hwid(context))
            .put("device_secret", TunnelAccount.deviceSecret(context))
        val client = OkHttpClient.Builder().callTimeout(40, TimeUnit.SECONDS).build()
        // The body is signed with HardwareBinding before posting, and use closes the response.
        client.newCall(Request.Builder().url("$SITE/smf/referral").post(HardwareBinding.sign(context, body, "portal/account").toString().toRequestBody("application/json".toMediaType())).build()).execute().use {
            // On failure, the server's JSON "message" is preferred, with fixed text when the body
            // is not JSON.
            if (!it.isSuccessful) throw IOException(runCatching { JSONObject(it.body?.string().orEmpty()).optString("message") }.getOrDefault("Не удалось применить приглашение"))
        }
    }
}
