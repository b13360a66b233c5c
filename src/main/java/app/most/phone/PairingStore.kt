package app.most.phone

import android.content.Context
import java.io.IOException

/** The app's key-value store. */
object PairingStore {
    private fun store(context: Context) = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    /** "" when the key is absent or the store cannot be read. */
    fun loadValue(context: Context, key: String): String = runCatching { requireReadable(context, key) }.getOrDefault("")

    @Throws(IOException::class)
    fun requireReadable(context: Context, key: String): String = try {
        store(context).getString(key, null).orEmpty()
    } catch (error: Exception) {
        throw IOException("Не удалось прочитать данные приложения", error)
    }

    @Throws(IOException::class)
    fun saveValue(context: Context, key: String, value: String) = saveValues(context, mapOf(key to value))

    /** commit() writes synchronously, so a failed write is reported instead of being lost. */
    @Throws(IOException::class)
    fun saveValues(context: Context, values: Map<String, String>) {
        val editor = store(context).edit()
        values.forEach { (key, value) -> editor.putString(key, value) }
        if (!editor.commit()) throw IOException("Не удалось сохранить данные приложения")
    }

    fun desired(context: Context, on: Boolean) = saveValue(context, "desired", on.toString())
}
