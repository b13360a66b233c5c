package app.most.phone

import android.content.Context
import org.json.JSONObject

/** The per-account YouTube access opt-in. */
object YouTubeAccess {
    fun account(context: Context): String = Subscriptions.id(TunnelAccount.portalSubscription(context))

    fun request(context: Context, enabled: Boolean): JSONObject = TunnelAccount.portal(
        context, "youtube", JSONObject().put("enabled", enabled), TunnelAccount.portalSubscription(context),
    ).getJSONObject("youtube")

    fun configuration(context: Context): JSONObject? =
        runCatching { JSONObject(PairingStore.requireReadable(context, "smf-tube:" + account(context))) }.getOrNull()

    /** Saving with enabled = false clears the kept configuration. */
    fun save(context: Context, config: JSONObject, enabled: Boolean) =
        PairingStore.saveValue(context, "smf-tube:" + account(context), if (enabled) config.toString() else "")
}
