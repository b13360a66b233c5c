/*
 * Checks the update flow on the settings Updates page. PortalStub.offer sets which release the
 * check finds, or none. checkForUpdate opens the page, presses check and returns the status view
 * for polling. A newer version code is downloaded and installed, while the same version or a
 * failed check keeps the install button hidden.
 */
package app.most.phone

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdatesTest : AppTest() {
    private fun MainActivity.checkForUpdate(): TextView {
        click(tagged("settings-open"))
        click(labelled("Обновления"))
        click(tagged("about-update-check"))
        return tagged("about-update-status")
    }

    @Test
    fun aNewerReleaseIsDownloadedAndHandedToTheInstaller() {
        PortalStub.offer(BuildConfig.VERSION_CODE + 1, "2.4.2")
        val activity = launch()
        val status = activity.checkForUpdate()
        waitUntil { status.text == "Обновление скачано." }
        assertTrue(activity.tagged<TextView>("about-version").text.endsWith("2.4.2 (${BuildConfig.VERSION_CODE + 1})"))
        click(activity.tagged("about-update-install"))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed over as a content URI with read permission granted to the installer,
        // not as a file path.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("ru.smfrendly.vpn.updates", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun theInstalledReleaseOffersNoInstallAndAFailedCheckSaysWhy() {
        PortalStub.offer(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        val activity = launch()
        val status = activity.checkForUpdate()
        waitUntil { status.text == "Установлена последняя версия." }
        assertEquals(View.GONE, activity.tagged<View>("about-update-install").visibility)
        PortalStub.offer(null)
        click(activity.tagged("about-update-check"))
        // offer(null) makes the update server answer 404, and the status reports that code.
        waitUntil { status.text == "Сервер обновлений недоступен (404)" }
        assertEquals(View.GONE, activity.tagged<View>("about-update-install").visibility)
    }
}
