package app.most.phone

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Holds arguments for a deferred MainActivity.showRecoveryPreview call; moving is a shared mutable box.
 */
class MainActivityRecoveryPreview(
    val screen: PageScreen,
    val link: String,
    val code: String,
    val preview: JSONObject,
    val details: JSONObject,
    val moving: Ref.BooleanRef,
    val targetScreen: PageScreen,
    val activity: MainActivity
) : Runnable {
    override fun run() {
        MainActivity.showRecoveryPreview(screen, link, code, preview, details, moving, targetScreen, activity)
    }
}
