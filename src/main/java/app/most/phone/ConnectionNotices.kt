/*
 * Sends one notice per new connection to the account portal on a background thread. observe() acts
 * only on CONNECTED with a positive timestamp, a stored identity level of firmware or android-id
 * and a non-blank subscription, finds the selected server name in the cached account, and asks
 * next() for an event. next() returns null for a repeated generation and timestamp key, so each
 * connection is reported once. The single sender thread adds a hardware summary and posts through
 * deliver() with retries; exceptions in the synchronous part are swallowed by runCatching.
 */
package app.most.phone

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

internal class ConnectionNotices {
    private var last: String? = null

    @Synchronized
    fun next(connected: Boolean, key: String, server: String, now: Long): JSONObject? {
        // Only the latest key is remembered, so keys A, B, A would produce three events.
        if (!connected || key == last) return null
        last = key
        // The id is a 32-character hex UUID without dashes; the server name is cut to 160
        // characters.
        return JSONObject().put("v", 1).put("id", UUID.randomUUID().toString().replace("-", "")).put("at", now)
            .put("server", server.take(160))
    }

    fun observe(context: Context, phase: ConnectionState.Phase, at: Long, generation: Long) {
        if (phase != ConnectionState.Phase.CONNECTED || at <= 0) return
        runCatching {
            val identity = JSONObject(PairingStore.requireReadable(context, IDENTITY_STORE))
            if (identity.optString("level") !in setOf("firmware", "android-id")) return
            val portal = TunnelAccount.subscription(context).ifBlank { TunnelAccount.portalSubscription(context) }
            if (portal.isBlank()) return
            val account = TunnelAccount.cached(context)
            val selected = TunnelAccount.selected(context)
            // With duplicate ids the last match wins, the name falls back to the id, and a missing
            // array or no match gives an empty string.
            val server = account.optJSONArray("servers")?.let { servers ->
                (0 until servers.length()).map { servers.getJSONObject(it) }
                    .lastOrNull { it.optString("id") == selected }
                    ?.let { it.optString("name", it.optString("id")) }
            }.orEmpty()
            val event = next(true, "$generation:$at", server, System.currentTimeMillis() / 1000) ?: return
            // One daemon worker sends notices one at a time in submission order and does not keep
            // the process alive.
            sender.execute {
                // If the hardware summary fails, the event is still sent without it.
                runCatching { event.put("hardware", hardware(context)) }
                deliver(
                    event = event,
                    post = {
                        TunnelAccount.portal(context, "account", JSONObject().put("smf_connection", it), portal)
                    },
                )
            }
        }
    }

    companion object {
        private const val IDENTITY_STORE = HardwareBinding.STATE
        private val sender = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "smf-connection-notices").apply { isDaemon = true }
        }

        fun hardware(context: Context): JSONObject {
            val value = JSONObject().put("v", 1).put("platform", "android")
                .put("manufacturer", Build.MANUFACTURER.take(160)).put("model", Build.MODEL.take(160))
                .put("board", Build.BOARD.take(160)).put("arch", Build.SUPPORTED_ABIS.joinToString(", ").take(160))
                .put("cpu", (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else Build.HARDWARE).take(160))
            runCatching {
                ActivityManager.MemoryInfo().also { memory ->
                    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
                    // ram_bytes is left out when the system reports no total memory.
                    if (memory.totalMem > 0) value.put("ram_bytes", memory.totalMem)
                }
            }
            return value
        }

        // Up to four attempts with growing pauses; an account error stops retrying.
        fun deliver(
            event: JSONObject,
            post: (JSONObject) -> JSONObject,
            pause: (Long) -> Unit = Thread::sleep,
        ): Boolean {
            // Success needs smf_connection_accepted true in the reply; a false flag or any other
            // exception leads to another attempt. The pauses are 2 s, 5 s and 15 s, with none
            // after the fourth attempt, so at most 22 s of waiting.
            repeat(4) { attempt ->
                try {
                    if (post(event).optBoolean("smf_connection_accepted")) return true
                } catch (e: TunnelAccount.AccountError) {
                    return false
                } catch (e: Exception) {
                }
                if (attempt < 3) pause(longArrayOf(2_000, 5_000, 15_000)[attempt])
            }
            return false
        }
    }
}
