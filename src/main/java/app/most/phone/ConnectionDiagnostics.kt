/*
 * Keeps an in-memory log of the last 64 connection events and shows it in a dialog. record()
 * accepts only short stage and outcome tokens, stamps each with whole seconds since boot and drops
 * the oldest entry once full; report() puts the app id, version and SDK level in front. Both are
 * synchronized on the object, so recording from several threads cannot interleave with a report.
 */
package app.most.phone

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import java.util.ArrayDeque

internal object ConnectionDiagnostics {
    private val events = ArrayDeque<String>()

    @JvmStatic
    @Synchronized
    fun record(stage: String, outcome: String) {
        // Input that fails either pattern is dropped silently, for example a stage with digits or
        // an outcome longer than 48 characters.
        if (!stage.matches(Regex("[a-z_-]{1,24}")) || !outcome.matches(Regex("[A-Za-z_-]{1,48}"))) {
            return
        }
        val at = SystemClock.elapsedRealtime() / 1000
        if (events.size == 64) events.removeFirst()
        events.addLast("${at}s $stage: $outcome")
    }

    @JvmStatic
    @Synchronized
    fun report(): String = buildString {
        append(BuildConfig.APPLICATION_ID).append(' ').append(BuildConfig.VERSION_NAME)
        append("; Android ").append(Build.VERSION.SDK_INT).append('\n')
        append("События текущего запуска (время от включения устройства):\n")
        append(events.joinToString("\n"))
    }

    fun show(activity: Activity) {
        val report = report()
        val builder = PageScreen.Builder(activity).setTitle("Диагностика подключения").setMessage(report)
        // The copy button is offered unless the package matches one fixed id or the device is in
        // television UI mode.
        if (activity.packageName != "ru.smfrendly.tv" && activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK != Configuration.UI_MODE_TYPE_TELEVISION) {
            builder.setPositiveButton("Скопировать") { _, _ ->
                activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Диагностика", report))
            }
        }
        builder.setNegativeButton("Закрыть", null).show()
    }
}
