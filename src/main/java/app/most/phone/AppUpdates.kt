/*
 * Checks the portal for a release with a higher version code than this build and, if there is one,
 * downloads the APK on a single background thread, keeping a record so the file can be installed
 * later. check starts a run only when nothing is checking or downloading. download then moves the
 * state through CHECKING to CURRENT, or through DOWNLOADING with percentages to READY, and any
 * exception in that path becomes FAILED. Each step goes through publish, which stores the latest
 * Progress and passes it to the registered observers and to the caller's observer. readyRelease
 * reads the saved record back, and install hands the file to the package installer through a
 * FileProvider URI.
 */
package app.most.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Checks the portal for a newer release, downloads it into files/updates and hands it to the installer. */
object AppUpdates {
    data class Release(val versionCode: Int, val versionName: String, val file: File)
    enum class Phase { IDLE, CHECKING, DOWNLOADING, CURRENT, READY, FAILED }
    /**
     * percent is -1 when the share is unknown; release is set only once a newer version has been
     * found.
     */
    data class Progress(val phase: Phase, val message: String, val percent: Int, val release: Release?) {
        fun busy(): Boolean = phase == Phase.CHECKING || phase == Phase.DOWNLOADING
    }

    /**
     * PairingStore key holding the finished download's version and path as JSON, which
     * readyRelease reads back.
     */
    private const val READY_KEY = "app-update"
    /**
     * A copy-on-write set lets publish iterate on the worker thread while activities add or remove
     * observers on the main thread.
     */
    private val observers = CopyOnWriteArraySet<Consumer<Progress>>()
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Volatile because the worker writes it and the main thread reads it in observe and check.
     */
    @Volatile private var progress = Progress(Phase.IDLE, "", -1, null)

    /** Registers the observer and gives it the current progress at once. */
    fun observe(activity: Activity, observer: Consumer<Progress>) {
        observers += observer
        observer.accept(progress)
    }

    fun stopObserving(observer: Consumer<Progress>) {
        observers -= observer
    }

    fun check(activity: Activity, observer: Consumer<Progress>) {
        // A second check during CHECKING or DOWNLOADING is ignored, so repeated taps never start
        // parallel downloads.
        if (progress.busy()) return
        // The worker holds the application context, because the activity may be destroyed before
        // the download ends.
        val context = activity.applicationContext
        publish(Progress(Phase.CHECKING, "Проверяю обновление…", -1, null), observer)
        worker.execute {
            try {
                download(context, observer)
            } catch (error: Exception) {
                publish(Progress(Phase.FAILED, error.message ?: "Не удалось проверить обновление", -1, null), observer)
            }
        }
    }

    private fun download(context: Context, observer: Consumer<Progress>) {
        // callTimeout limits the whole call, including reading the body, so a large APK gets ten
        // minutes in total.
        val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.MINUTES).build()
        // The reply must be JSON with version_code, version_name and url; a missing key throws and
        // becomes FAILED.
        val latest = client.newCall(Request.Builder().url("${SmFrendly.SITE}/smf/app/latest").build()).execute().use {
            if (!it.isSuccessful) throw IOException("Сервер обновлений недоступен (${it.code})")
            JSONObject(it.body?.string().orEmpty())
        }
        val code = latest.getInt("version_code")
        // An equal or lower code, for example 41 against an installed 41, reports CURRENT and
        // downloads nothing.
        if (code <= BuildConfig.VERSION_CODE) {
            publish(Progress(Phase.CURRENT, "Установлена последняя версия.", -1, null), observer)
            return
        }
        // The file goes to files/updates/SmFrendly-<code>.apk, for example SmFrendly-42.apk;
        // mkdirs creates the folder on first use.
        val release = Release(code, latest.getString("version_name"),
            File(File(context.filesDir, "updates").apply { mkdirs() }, "SmFrendly-$code.apk"))
        publish(Progress(Phase.DOWNLOADING, "Скачиваю обновление…", -1, release), observer)
        client.newCall(Request.Builder().url(latest.getString("url")).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw IOException("Не удалось скачать обновление (${response.code})")
            // contentLength is -1 when the server sends no length.
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                release.file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // For example, 3 MiB done of 12 MiB gives 25; with an unknown total every
                        // step reports -1. One update is published per chunk of up to 64 KiB.
                        val percent = if (total > 0) (done * 100 / total).toInt() else -1
                        publish(Progress(Phase.DOWNLOADING, "Скачиваю обновление…", percent, release), observer)
                    }
                }
            }
        }
        // The record is written only after the stream ended normally; an exception above skips it
        // and goes to check's FAILED branch.
        PairingStore.saveValue(context, READY_KEY, JSONObject().put("version_code", code)
            .put("version_name", release.versionName).put("file", release.file.path).toString())
        publish(Progress(Phase.READY, "", 100, release), observer)
    }

    /**
     * Observers are called on the publishing thread: the caller's thread for CHECKING, the worker
     * thread after that. The set union means an observer that is also registered is called only
     * once.
     */
    private fun publish(next: Progress, observer: Consumer<Progress>) {
        progress = next
        (observers + observer).forEach { it.accept(next) }
    }

    /** The downloaded release while its file exists and it is newer than this build. */
    fun readyRelease(context: Context): Release? = runCatching {
        // Any failure to load or parse the saved record yields null through runCatching.
        val saved = JSONObject(PairingStore.loadValue(context, READY_KEY))
        Release(saved.getInt("version_code"), saved.getString("version_name"), File(saved.getString("file")))
    }.getOrNull()?.takeIf { it.file.isFile && it.versionCode > BuildConfig.VERSION_CODE }

    fun install(activity: Activity, release: Release) {
        // FileProvider resolves the file through the provider registered under the package name
        // plus ".updates".
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", release.file)
        // The read grant lets the installer open the content URI, which it could not do with a
        // plain file path.
        activity.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    fun versionText(context: Context, progress: Progress): String {
        // A release found during the current run wins over the saved ready one; with neither, only
        // the installed version is shown.
        val newer = progress.release ?: readyRelease(context)
        return "SmFrendly ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})" +
            (newer?.let { "\nНовая версия: ${it.versionName} (${it.versionCode})" } ?: "")
    }
}
