/*
 * Builds a two-column table from a JSON array, pairing device counts with estimated monthly sums,
 * and puts a note under it. The init block styles the grid and note, sets one row height for every
 * row, then calls render. render clears the grid and adds a header row plus one row per entry,
 * each built through row and cell.
 */
package app.most.phone

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import org.json.JSONArray

class MonthlyTariffTable(
    context: Context,
    private val entries: JSONArray,
    idleNote: String
) : LinearLayout(context) {
    private val white = H2Style.white
    private val muted = H2Style.muted
    private val card = H2Style.card
    private val line = H2Style.border
    private val table = TableLayout(context)
    private val note = TextView(context)
    private val rowHeight: Int

    init {
        setOrientation(VERTICAL)
        tag = "monthly-tariff-table"
        table.tag = "monthly-tariff-grid"
        table.setBackgroundColor(line)
        // The grid background shows through the 1 dp gaps between cells as border lines; the
        // bottom padding is 0 because each row's bottom margin draws the last line.
        table.setPadding(dp(1), dp(1), dp(1), 0)
        addView(table, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        note.text = "Примерная сумма за все устройства.\n$idleNote"
        note.textSize = 12f
        note.maxLines = 3
        note.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP)
        note.setTextColor(muted)
        note.setPadding(0, dp(6), 0, dp(2))
        addView(note, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Row height: the line spacing of a 13 sp font plus the padding, reduced to 90 %.
        rowHeight = ((TextView(context).apply {
            textSize = 13f
        }.paint.fontSpacing + dp(8)) * 0.9f).toInt()
        // render must run after rowHeight is assigned, since every row reads it.
        render()
    }

    /**
     * Converts dp to pixels by truncating, so 1 dp at density 1.5 gives 1 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun cell(value: String, header: Boolean) = TextView(context).apply {
        text = value
        setTextColor(if (header) muted else white)
        textSize = 13f
        setSingleLine(true)
        setHorizontallyScrolling(false)
        setAutoSizeTextTypeUniformWithConfiguration(11, 13, 1, TypedValue.COMPLEX_UNIT_SP)
        gravity = Gravity.CENTER
        setPadding(dp(10), 0, dp(10), 0)
        if (header) setTypeface(typeface, Typeface.BOLD)
        setBackgroundColor(card)
    }
    private fun row(left: String, right: String, header: Boolean) {
        val row = TableRow(context)
        row.isBaselineAligned = false
        // The cells split the width 43 % to 57 %, and each is rowHeight less 1 dp tall, so a row
        // plus its 1 dp margin fills exactly rowHeight.
        row.addView(cell(left, header), TableRow.LayoutParams(0, rowHeight - dp(1), 0.43f).apply { rightMargin = dp(1) })
        row.addView(cell(right, header), TableRow.LayoutParams(0, rowHeight - dp(1), 0.57f))
        table.addView(row, TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight - dp(1)).apply { bottomMargin = dp(1) })
    }

    private fun render() {
        table.removeAllViews()
        row("Устройств", "В месяц, ₽", true)
        val format = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.forLanguageTag("ru-RU"))).apply { roundingMode = RoundingMode.HALF_UP }
        repeat(entries.length()) { index ->
            val item = entries.getJSONObject(index)
            // A missing or non-numeric monthly_estimate gives null and shows a dash; a value such
            // as 1234.5 is shown with two decimals, rounded half up, grouped by thousands, with
            // ru-RU symbols and a comma before the decimals. A missing devices value shows as 0.
            val amount = item.optString("monthly_estimate").toBigDecimalOrNull()
            row(item.optInt("devices").toString(), if (amount == null) "—" else format.format(amount), false)
        }
    }
}
