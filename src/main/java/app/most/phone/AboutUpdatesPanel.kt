/*
 * Builds the About screen's update section inside a given parent layout and keeps it in sync with
 * update progress. The constructor adds the version text, status text, progress bar and two
 * buttons. bind attaches the panel to a PageScreen and starts observing, and that screen's dismiss
 * listener stops observing and clears the page. Progress arrives through one observer that moves
 * to the UI thread and re-renders only while the page is showing.
 */
package app.most.phone

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.function.Consumer

class AboutUpdatesPanel(private val activity: Activity, parent: LinearLayout) {
    private var page: PageScreen? = null
    /**
     * Release found ready by the last render; the install button acts on it, and the button stays
     * hidden while this is null.
     */
    private var ready: AppUpdates.Release? = null
    private val version = TextView(activity)
    private val status = TextView(activity)
    private val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    private val check = Button(activity)
    private val install = Button(activity)
    /**
     * The same instance is passed to observe, check and stopObserving.
     */
    private val observer = Consumer<AppUpdates.Progress> { progress ->
        activity.runOnUiThread {
            if (page?.isShowing == true) render(progress)
        }
    }

    init {
        version.tag = "about-version"
        version.textSize = 15f
        version.setTextColor(H2Style.white)
        version.maxLines = 3

        status.tag = "about-update-status"
        status.textSize = 13f
        status.setTextColor(H2Style.muted)

        bar.tag = "about-update-progress"
        bar.max = 100

        check.tag = "about-update-check"
        check.text = "Проверить обновление"
        check.minHeight = H2Style.dp(activity, 44)
        H2Style.button(check)
        check.onAction { check() }

        install.tag = "about-update-install"
        install.text = "Установить"
        install.minHeight = H2Style.dp(activity, 44)
        install.visibility = View.GONE
        H2Style.button(install, true)
        install.onAction {
            ready?.let { AppUpdates.install(activity, it) }
        }

        listOf(version, status, bar, check, install).forEach {
            parent.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = H2Style.dp(activity, 6)
            })
        }
    }

    fun showing(): Boolean = page?.isShowing == true

    fun bind(screen: PageScreen, onClose: () -> Unit) {
        page = screen
        screen.setOnDismissListener {
            AppUpdates.stopObserving(observer)
            page = null
            onClose()
        }
        AppUpdates.observe(activity, observer)
    }

    /**
     * Reports through the same observer, so results are rendered only while the page is showing.
     */
    fun check() {
        AppUpdates.check(activity, observer)
    }

    private fun render(state: AppUpdates.Progress) {
        version.text = AppUpdates.versionText(activity, state)
        status.text = if (state.phase == AppUpdates.Phase.READY) "Обновление скачано." else state.message
        status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE
        bar.visibility = if (state.busy()) View.VISIBLE else View.GONE
        // A negative percent means the amount is unknown, so the bar becomes indeterminate and
        // keeps its last progress value; for example, -1 leaves progress untouched.
        bar.isIndeterminate = state.percent < 0
        if (state.percent >= 0) bar.progress = state.percent
        // Read again on every render rather than taken from the state.
        ready = AppUpdates.readyRelease(activity)
        install.visibility = if (ready == null) View.GONE else View.VISIBLE
    }
}
