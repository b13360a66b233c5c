package app.most.phone

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Recovery through a phone: unsigned, since this device has lost its access. */
object RecoveryHandoff {
    /** Gives {session, secret, url}. */
    fun start(name: String): JSONObject = post("start", JSONObject().put("name", name))

    /** Gives {phase: "waiting"} or {phase: "claiming", recovery: {account, code, device}}. */
    fun claim(session: JSONObject): JSONObject = post("claim", session)

    private fun post(step: String, body: JSONObject): JSONObject {
        val client = OkHttpClient.Builder().callTimeout(40, TimeUnit.SECONDS).build()
        val request = Request.Builder().url("${SmFrendly.SITE}/smf/handoff/$step")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw IOException(runCatching { JSONObject(text).optString("message") }.getOrDefault("")
                .ifBlank { "Восстановление с телефона недоступно" })
            return JSONObject(text)
        }
    }
}
