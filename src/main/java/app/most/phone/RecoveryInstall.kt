/*
 * Sends owner recovery requests to the portal and, after a successful move, rewrites the stored
 * device identity to the moved installation. preview only asks the portal to check the code. move
 * builds or reuses a draft saved under "smf-recovery-draft", which holds freshly generated keys,
 * and sends it to the portal. On success it stores the replacement keys and a new one-entry
 * subscription catalog in one save. move is synchronized on the object, so concurrent calls cannot
 * build competing drafts.
 */
package app.most.phone

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object RecoveryInstall {
    /**
     * Asks the portal to check the code and previous device with preview_recovery set, so nothing
     * is moved.
     */
    fun preview(context: Context, link: String, code: String, previous: String): JSONObject {
        val request = JSONObject().put("code", code).put("previous_device", previous).put("preview_recovery", true)
        return TunnelAccount.portal(context, "owner-recover", request, link)
    }

    /**
     * Returns null when the draft is missing, unreadable or not valid JSON, including after a
     * successful move has blanked it.
     */
    fun pending(context: Context): JSONObject? = runCatching {
        JSONObject(PairingStore.requireReadable(context, "smf-recovery-draft"))
    }.getOrNull()

    fun move(context: Context, link: String, code: String, previous: String): JSONObject =
        move(context, link, code, previous, null)

    @Synchronized
    fun move(
        context: Context,
        link: String,
        code: String,
        previous: String,
        session: JSONObject?,
    ): JSONObject {
        // The previous id must be exactly 32 lowercase hex characters; otherwise
        // IllegalArgumentException is thrown before anything is stored.
        require(TunnelAccount.nativeLink(link) && previous.matches(Regex("[a-f0-9]{32}")))
        var draft = pending(context)
        // The saved draft is reused only when the link, previous device and code all match, and a
        // null draft always fails this check. Reuse means a retry after a failed portal call sends
        // the same keys and replacement secrets.
        if (draft?.optString("subscription") != link ||
            draft.optString("previous_device") != previous ||
            draft.optString("code") != code
        ) {
            draft = JSONObject()
                .put("subscription", link).put("code", code).put("previous_device", previous)
                .put("move_installation", true)
                .put("key", UUID.randomUUID().toString().replace("-", ""))
                .put("new_owner_key", secret())
                .put("replacement_hwid", "Tunnel-Restore-${UUID.randomUUID()}")
                .put("replacement_secret", secret())
            // Saved before contacting the portal, so the generated keys outlive a failed call.
            PairingStore.saveValue(context, "smf-recovery-draft", draft.toString())
        }
        if (session != null) {
            draft!!.put("handoff_session", session)
            PairingStore.saveValue(context, "smf-recovery-draft", draft.toString())
        }
        // Copy without handoff_session, so the session is kept locally but not sent to the portal.
        val portalDraft = JSONObject(draft!!.toString()).apply { remove("handoff_session") }
        val restored = TunnelAccount.portal(context, "owner-recover", portalDraft, link)
        val newLink = restored.getString("subscription")
        // Without a native subscription and moved true, nothing below is written and the draft
        // stays for a retry.
        require(TunnelAccount.nativeLink(newLink) && restored.optBoolean("moved"))
        val item = JSONObject().put("id", Subscriptions.id(newLink)).put("kind", "h2")
            .put("source", newLink).put("name", "Lumenway")
        val catalog = JSONObject().put("active", item.getString("id")).put("items", JSONArray().put(item))
        // The attached session is kept as the acknowledgement, or an empty string when none was
        // given.
        val acknowledgement = draft.optJSONObject("handoff_session")?.toString().orEmpty()
        // A single save writes the new identity, with the new owner key stored under both
        // owner-key and h2-signup-key. The listed old values, including the draft, are blanked, so
        // pending returns null afterwards.
        PairingStore.saveValues(context, mapOf(
            "tunnel-hwid" to draft.getString("replacement_hwid"),
            "device-secret" to draft.getString("replacement_secret"),
            "owner-key" to draft.getString("new_owner_key"),
            "h2-signup-key" to draft.getString("new_owner_key"),
            "owner-subscription" to newLink,
            "subscription" to newLink,
            "subscriptions-v1" to catalog.toString(),
            "profiles" to "",
            "code" to "",
            "portal-account" to "",
            "payment-draft" to "",
            "support-draft" to "",
            "smf-recovery-draft" to "",
            "smf-recovery-ack" to acknowledgement,
            "smf-recovered-device" to restored.getString("device_id"),
        ))
        HardwareBinding.afterRecovery(context)
        TunnelAccount.selected(context, "")
        PairingStore.desired(context, false)
        ClientRole.set(context, "owner")
        return restored
    }

    /**
     * 32 random bytes encoded as URL-safe Base64 with no padding or line breaks, which gives 43
     * characters.
     */
    fun secret(): String = Base64.encodeToString(
        ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )
}
