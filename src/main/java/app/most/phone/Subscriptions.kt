package app.most.phone

import android.content.Context
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** The subscription catalog: {"active": id, "items": [{id, kind, source, name}]}. */
object Subscriptions {
    private const val CATALOG = "subscriptions-v1"

    fun id(link: String): String = HardwareBinding.hash(link.toByteArray(Charsets.UTF_8)).take(16)

    private fun catalog(context: Context): JSONObject =
        runCatching { JSONObject(PairingStore.requireReadable(context, CATALOG)) }.getOrDefault(JSONObject())

    private fun items(catalog: JSONObject): List<JSONObject> = catalog.optJSONArray("items")
        ?.let { items -> (0 until items.length()).mapNotNull { items.optJSONObject(it) } }.orEmpty()

    /** Adds the link as an H2 item, replacing one with the same id, and returns the id. */
    fun rememberH2(context: Context, link: String, name: String): String {
        val id = id(link)
        val catalog = catalog(context)
        val items = JSONArray(items(catalog).filter { it.optString("id") != id })
            .put(JSONObject().put("id", id).put("kind", "h2").put("source", link).put("name", name))
        PairingStore.saveValue(context, CATALOG, catalog.put("items", items).toString())
        return id
    }

    fun activate(context: Context, id: String) {
        val catalog = catalog(context)
        val item = items(catalog).firstOrNull { it.optString("id") == id } ?: throw IOException("Подписка не найдена")
        PairingStore.saveValues(context, mapOf(
            CATALOG to catalog.put("active", id).toString(),
            "subscription" to item.getString("source"),
        ))
    }
}
