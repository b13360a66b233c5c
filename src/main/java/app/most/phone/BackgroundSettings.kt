/*
 * Builds the system-settings intents and the settings dialog that help the user let the app keep
 * working in the background. status reads PowerManager, ActivityManager and NotificationManager
 * into a short summary. show puts that summary above a grid of buttons, and each button calls open
 * with a preferred intent and a fallback. open tries the target, then the fallback, then shows a
 * toast with manual directions. The manufacturer-specific button is added only when samsung()
 * matches.
 */
package app.most.phone

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

object BackgroundSettings {

    /**
     * Lowercasing under Locale.ROOT keeps the comparison independent of the device language.
     */
    @JvmStatic
    fun samsung(): Boolean = "samsung" == Build.MANUFACTURER.lowercase(Locale.ROOT)

    /**
     * Targets this app's details page in system settings; the package: URI selects the app.
     * Several buttons in show use it as their fallback.
     */
    @JvmStatic
    fun appSettings(context: Context): Intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"))

    /**
     * An app that is already exempt gets the details page, since asking again would be pointless.
     * Otherwise it gets the direct exemption request for this package. A null PowerManager counts
     * as not exempt.
     */
    @JvmStatic
    fun batteryRequest(context: Context): Intent {
        val power: PowerManager? = context.getSystemService(PowerManager::class.java)
        return if (power?.isIgnoringBatteryOptimizations(context.packageName) == true) {
            appSettings(context)
        } else Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"))
    }

    /**
     * setPackage pins the intent to one package, so on devices without that screen startActivity
     * throws ActivityNotFoundException and open falls back.
     */
    @JvmStatic
    fun samsungExceptions(): Intent = Intent(
            "com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
            .setPackage("com.samsung.android.lool").putExtra("activity_type", 2)

    /**
     * The first line is always present. Later lines are added only for conditions that were
     * actually detected, and a null service adds nothing. The result is at most three lines,
     * matching maxLines in show.
     */
    @JvmStatic
    fun status(context: Context): String {
        val power: PowerManager? = context.getSystemService(PowerManager::class.java)
        val activityManager: ActivityManager? = context.getSystemService(ActivityManager::class.java)
        val notifications: NotificationManager? =
                context.getSystemService(NotificationManager::class.java)
        var text = if (power?.isIgnoringBatteryOptimizations(context.packageName) == true)
            "Android: без оптимизации." else "Android: оптимизация включена."
        // isBackgroundRestricted exists only from API 28, so the version check must run first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager?.isBackgroundRestricted == true) {
            text += "\nФоновая работа ограничена."
        }
        // Comparing with false keeps a null NotificationManager from adding the line.
        if (notifications?.areNotificationsEnabled() == false) {
            text += "\nУведомления выключены."
        }
        return text
    }

    /**
     * Returns true only when target itself started. Any fallback path returns false, even when the
     * fallback opened, which lets a caller add its own hint.
     */
    @JvmStatic
    fun open(activity: Activity, target: Intent, fallback: Intent): Boolean {
        return try {
            activity.startActivity(target)
            true
        } catch (_: ActivityNotFoundException) {
            try {
                activity.startActivity(fallback)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(
                        activity,
                        "Откройте настройки телефона → Приложения → SmFrendly → Батарея",
                        Toast.LENGTH_LONG).show()
            } catch (_: SecurityException) {
                Toast.makeText(
                        activity,
                        "Откройте настройки телефона → Приложения → SmFrendly → Батарея",
                        Toast.LENGTH_LONG).show()
            }
            false
        } catch (_: SecurityException) {
            try {
                activity.startActivity(fallback)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(
                        activity,
                        "Откройте настройки телефона → Приложения → SmFrendly → Батарея",
                        Toast.LENGTH_LONG).show()
            } catch (_: SecurityException) {
                Toast.makeText(
                        activity,
                        "Откройте настройки телефона → Приложения → SmFrendly → Батарея",
                        Toast.LENGTH_LONG).show()
            }
            false
        }
    }

    /**
     * Builds a fresh dialog on each call; a non-null diagnostics adds a final button.
     */
    @JvmStatic
    fun show(activity: Activity, diagnostics: Runnable?) {
        val density = activity.resources.displayMetrics.density
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val summary = TextView(activity).apply {
            text = status(activity)
            textSize = 13f
            maxLines = 3
            setPadding(0, 0, 0, dp(density, 6))
        }
        box.addView(summary)
        val dialog = PageScreen.Builder(activity)
                .setTitle("Настройки Android")
                .create()
        val items = mutableListOf<Pair<String, () -> Unit>>(
                "Разрешить фон" to {
                    open(activity, batteryRequest(activity),
                            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                },
                "Батарея" to {
                    open(activity, appSettings(activity),
                            Intent(Settings.ACTION_SETTINGS))
                },
                "Уведомления" to {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    open(activity, intent, appSettings(activity))
                },
        )
        if (samsung()) {
            items += "Сон Samsung" to {
                // A false result means the vendor screen did not open, so the extra hint toast is
                // shown on top of whatever fallback did open.
                if (!open(activity, samsungExceptions(), appSettings(activity))) {
                    Toast.makeText(activity,
                            "Батарея → Ограничения → Никогда не спящие",
                            Toast.LENGTH_LONG).show()
                }
            }
        }
        if (diagnostics != null) items += "Диагностика" to { diagnostics.run() }
        // Buttons fill rows of two in insertion order, so five items give rows of 2, 2 and 1. A
        // lone last button keeps weight 1 and spans the whole row.
        items.chunked(2).forEach { pair ->
            val row = LinearLayout(activity).apply { isBaselineAligned = false }
            box.addView(row)
            pair.forEach { (label, action) ->
                row.addView(Button(activity).apply {
                    text = label
                    H2Style.button(this)
                    isAllCaps = false
                    maxLines = 2
                    setPadding(dp(density, 4), 0, dp(density, 4), 0)
                    // Labels shrink from 13sp down to 10sp in 1sp steps so that two lines fit in a
                    // 48dp-high button.
                    setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP)
                    onAction { action() }
                }, LinearLayout.LayoutParams(0, dp(density, 48), 1f))
            }
        }
        dialog.setView(box)
        dialog.show()
    }

    /**
     * Truncates to whole pixels: 48 dp at density 2.75 gives 132.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()
}
