package app.most.phone

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Holds arguments for a deferred MainActivity.runLambda143 call; flag is a shared mutable box.
 */
class MainActivityLambda143(
    val screen: PageScreen,
    val text: String,
    val subtext: String,
    val info: JSONObject,
    val details: JSONObject,
    val flag: Ref.BooleanRef,
    val targetScreen: PageScreen,
    val activity: MainActivity
) : Runnable {
    override fun run() {
        MainActivity.runLambda143(screen, text, subtext, info, details, flag, targetScreen, activity)
    }
}
