/*
 * Keeps the per-app VPN routing choice in the "app-routing" preferences and applies it when the
 * tunnel is built. Config holds a mode and two package sets. load reads the saved choice.
 * loadDraft lays draft keys over it. saveDraft writes only the draft keys, while save validates
 * first and then writes draft and saved keys in one commit. apply reads the saved Config into a
 * VpnService.Builder, and applications builds the uid-grouped list a picker can show.
 */
package app.most.phone

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.VpnService
import java.io.IOException
import java.text.Collator
import java.util.Locale

object AppRouting {
    /**
     * ALL routes every app, ONLY routes just the included packages, and EXCEPT routes all but the
     * excluded ones, as apply enforces.
     */
    enum class Mode { ALL, ONLY, EXCEPT }

    /**
     * One picker entry per uid, so packages always holds every package sharing that uid.
     */
    data class App(val label: String, val packages: Set<String>, val info: ApplicationInfo, val system: Boolean)

    data class Config(
        val mode: Mode = Mode.ALL,
        val included: Set<String> = emptySet(),
        val excluded: Set<String> = emptySet(),
    ) {
        /**
         * ALL and EXCEPT both read excluded. Keeping included and excluded apart lets a mode
         * switch keep the other list.
         */
        fun selected(): Set<String> = if (mode == Mode.ONLY) included else excluded
        fun title(): String = when (mode) {
            Mode.ALL -> "Все через VPN"
            Mode.ONLY -> "Выбранные через VPN"
            Mode.EXCEPT -> "Все через VPN, кроме выбранных"
        }
        fun summary(context: Context): String {
            if (mode == Mode.ALL) return "выбрано ВСЕ через VPN"
            val count = selectedCount(context)
            return if (mode == Mode.ONLY) "выбрано $count через VPN" else "выбрано $count в обход VPN"
        }
        fun cardSummary(context: Context): String {
            if (mode == Mode.ALL) return ""
            val count = selectedCount(context)
            // Picks the Russian plural form. For example, 21 gives 21 % 100 = 21 (not 11..14) and
            // 21 % 10 = 1, so it takes the singular form; 12 hits 11..14; 3 takes the 2..4 form.
            val noun = when {
                count % 100 in 11..14 -> "приложений"
                count % 10 == 1 -> "приложение"
                count % 10 in 2..4 -> "приложения"
                else -> "приложений"
            }
            return "Выбрано $count $noun${if (mode == Mode.EXCEPT) " в ОБХОД VPN" else ""}"
        }
        // Counts distinct uids, since several packages may share one.
        fun selectedCount(context: Context): Int = installed(context, selected())
            .mapNotNull { pkg ->
                try {
                    // A package removed after the installed() check fails here and is dropped as
                    // null.
                    context.packageManager.getApplicationInfo(pkg, 0).uid
                } catch (_: PackageManager.NameNotFoundException) {
                    null
                }
            }
            .distinct()
            .size
    }

    @JvmStatic
    fun load(context: Context): Config {
        val p = context.getSharedPreferences("app-routing", Context.MODE_PRIVATE)
        // Defaults are computed only while "mode" was never written. After the first save, absent
        // keys fall back to an empty Config. An unparsable stored mode becomes ALL.
        val defaults = if (!p.contains("mode")) defaults(context) else Config()
        return Config(
            runCatching { Mode.valueOf(p.getString("mode", defaults.mode.name)!!) }.getOrDefault(Mode.ALL),
            p.getStringSet("included", defaults.included)!!.toSet(),
            p.getStringSet("excluded", emptySet())!!.toSet(),
        )
    }

    private fun defaults(context: Context): Config {
        val common = setOf(
            "com.openai.chatgpt", "ru.rutube.app", "ru.rutube.app.tv",
            "org.telegram.messenger", "org.telegram.messenger.web",
            "com.google.android.youtube", "com.google.android.youtube.tv",
        )
        // A candidate counts only if it is installed, enabled, not on this app's uid and requests
        // INTERNET.
        val installed = common.filter { pkg ->
            try {
                val info = context.packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
                info.applicationInfo?.enabled == true &&
                    info.applicationInfo?.uid != context.applicationInfo.uid &&
                    info.requestedPermissions?.contains(android.Manifest.permission.INTERNET) == true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }.toSet()
        // With no candidate present, the result is plain ALL rather than ONLY with an empty set.
        return if (installed.isEmpty()) Config() else Config(Mode.ONLY, installed, emptySet())
    }

    @JvmStatic
    fun loadDraft(context: Context): Config {
        val p = context.getSharedPreferences("app-routing", Context.MODE_PRIVATE)
        // Each draft key falls back on its own to the saved value, so an unsaved draft shows the
        // saved choice.
        val saved = load(context)
        return Config(
            runCatching { Mode.valueOf(p.getString("draft-mode", saved.mode.name)!!) }.getOrDefault(saved.mode),
            p.getStringSet("draft-included", saved.included)!!.toSet(),
            p.getStringSet("draft-excluded", saved.excluded)!!.toSet(),
        )
    }

    /**
     * Returns the editor, so save can chain the real keys into the same commit.
     */
    private fun draft(editor: SharedPreferences.Editor, c: Config) = editor
        .putString("draft-mode", c.mode.name)
        .putStringSet("draft-included", c.included.toSet())
        .putStringSet("draft-excluded", c.excluded.toSet())

    @JvmStatic
    @Throws(IOException::class)
    fun saveDraft(context: Context, config: Config) {
        // commit() is synchronous and returns false when the write fails; that is turned into
        // IOException.
        if (!context.getSharedPreferences("app-routing", Context.MODE_PRIVATE).edit().let { draft(it, config).commit() }) {
            throw IOException("Не удалось запомнить выбор")
        }
    }

    /**
     * Sorting keeps the order stable. Unknown packages, this app's package and any package sharing
     * this app's uid are filtered out.
     */
    private fun installed(context: Context, names: Set<String>) = names.sorted().filter { pkg ->
        try {
            val info = context.packageManager.getApplicationInfo(pkg, 0)
            pkg != context.packageName && info.uid != context.applicationInfo.uid
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    class InvalidSelection(message: String) : IOException(message)

    @JvmStatic
    @Throws(InvalidSelection::class)
    fun validate(context: Context, config: Config) {
        /**
         * Only ONLY is checked. An EXCEPT list with nothing installed still passes and routes like
         * ALL.
         */
        if (config.mode == Mode.ONLY && installed(context, config.included).isEmpty())
            throw InvalidSelection("Выберите хотя бы одно установленное приложение")
    }

    @JvmStatic
    fun save(context: Context, config: Config) {
        // Validation runs before any write, so a rejected selection leaves both stored configs
        // unchanged.
        validate(context, config)
        val p = context.getSharedPreferences("app-routing", Context.MODE_PRIVATE)
        // Draft and saved keys go in one commit, so after success the draft equals the saved
        // choice.
        val ok = p.edit().let { draft(it, config).putString("mode", config.mode.name)
            .putStringSet("included", config.included.toSet())
            .putStringSet("excluded", config.excluded.toSet()).commit() }
        if (!ok) throw IOException("Не удалось сохранить выбор")
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class, InvalidSelection::class)
    fun apply(context: Context, builder: VpnService.Builder) {
        // Uses the saved config, never the draft.
        val c = load(context)
        // A VpnService.Builder accepts either allowed or disallowed apps, not both, hence the two
        // exclusive branches.
        if (c.mode == Mode.ONLY) {
            var count = 0
            installed(context, c.included).forEach { pkg ->
                try { builder.addAllowedApplication(pkg); count += 1 } catch (_: PackageManager.NameNotFoundException) {}
            }
            // Fails when no package was accepted, since an empty allow list would route every app.
            if (count == 0) throw InvalidSelection("Выбранные приложения удалены. Измените выбор на странице «Связь».")
        } else {
            // This app bypasses the tunnel in ALL and EXCEPT. In ONLY it is never allowed, because
            // installed() drops it.
            builder.addDisallowedApplication(context.packageName)
            if (c.mode == Mode.EXCEPT) installed(context, c.excluded).forEach { pkg ->
                try { builder.addDisallowedApplication(pkg) } catch (_: PackageManager.NameNotFoundException) {}
            }
        }
    }

    @JvmStatic
    fun applications(context: Context): List<App> {
        val pm = context.packageManager
        val launcher = buildSet {
            // Packages with a launcher activity are later treated as user-facing even when flagged
            // as system.
            listOf(Intent.CATEGORY_LAUNCHER).forEach { category ->
                addAll(pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
                    .map { it.activityInfo.packageName })
            }
        }
        val collator = Collator.getInstance(Locale("ru"))
        return pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter { packageInfo ->
                val app = packageInfo.applicationInfo
                // Keeps enabled packages that request INTERNET and excludes this app by both
                // package name and uid.
                app != null && app.enabled && app.uid != context.applicationInfo.uid &&
                    packageInfo.packageName != context.packageName &&
                    packageInfo.requestedPermissions?.contains(android.Manifest.permission.INTERNET) == true
            }
            // Packages sharing a uid are shown as one entry.
            .groupBy { it.applicationInfo!!.uid }
            .map { (_, packages) ->
                val labels = packages.map { it.applicationInfo!!.loadLabel(pm).toString() }.distinct()
                App(
                    labels.sortedWith(collator).joinToString(" / "), packages.map { it.packageName }.toSet(),
                    packages.first().applicationInfo!!,
                    packages.all { packageInfo -> packageInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM != 0 && packageInfo.packageName !in launcher },
                )
            }
            .sortedWith { a, b -> collator.compare(a.label, b.label) }
    }
}
