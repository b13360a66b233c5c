package app.most.phone

import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Defers MainActivity.showTariffTable; wideFlag and holder are shared boxes, so run passes the same
 * objects the creator holds.
 */
class MainActivityTariffs(
    val isCompact: Boolean,
    val activity: MainActivity,
    val cabinet: JSONObject,
    val isWide: Boolean,
    val wideFlag: Ref.BooleanRef,
    val screen: PageScreen,
    val holder: Ref.ObjectRef<*>,
    val layout: LinearLayout,
    val isLarge: Boolean,
    val tariff: String,
    val idleNote: String
) : Runnable {
    override fun run() {
        MainActivity.showTariffTable(isCompact, activity, cabinet, isWide, wideFlag, screen, holder, layout, isLarge, tariff, idleNote)
    }
}
