package app.most.phone

import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Defers MainActivity.runLambda7; wideFlag and holder are shared boxes, so run passes the same
 * objects the creator holds.
 */
class MainActivityLambda7(
    val isCompact: Boolean,
    val activity: MainActivity,
    val info: JSONObject,
    val isWide: Boolean,
    val wideFlag: Ref.BooleanRef,
    val screen: PageScreen,
    val holder: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val isLarge: Boolean,
    val text: String,
    val subtext: String
) : Runnable {
    override fun run() {
        MainActivity.runLambda7(isCompact, activity, info, isWide, wideFlag, screen, holder, layout, isLarge, text, subtext)
    }
}
