/*
 * Turns a cabinet JSON object into a line stating the date the balance lasts until. Whole days
 * come from dividing the balance by the maximum daily price. Any missing or malformed field, or a
 * non-positive price, lands in the catch and yields the dash text.
 */
package app.most.phone

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object BalanceForecast {

    @JvmStatic
    @JvmOverloads
    fun text(cabinet: JSONObject, now: Long = System.currentTimeMillis() / 1000): String = try {
        val tunnel = cabinet.getJSONObject("tunnel")
        // If neither balance field exists, the empty string makes BigDecimal throw.
        val balance = BigDecimal(
            tunnel.optString("available_balance", cabinet.optJSONObject("wallet")?.optString("balance") ?: ""))
        val price = BigDecimal(tunnel.getString("daily_price"))
        val devices = tunnel.optInt("active_devices", 1).coerceAtLeast(1)
        // Defaults to daily_price times active devices; an explicit zero falls back to
        // daily_price.
        val maximumPrice = BigDecimal(tunnel.optString("maximum_daily_price", price.multiply(
            BigDecimal(devices)).toPlainString()))
            .let { if (it.signum() == 0) price else it }
        require(price.signum() > 0 && maximumPrice.signum() > 0)
        // Dates are counted in UTC+3.
        val today = Instant.ofEpochSecond(cabinet.optLong("server_now", now).takeIf { it > 0 } ?: now)
            .atOffset(ZoneOffset.ofHours(3))
            .toLocalDate()
        // A negative balance counts as zero. For example, balance 250 and maximum 100 give 2 days,
        // ending today plus 3 if today is paid, otherwise today plus 2.
        val fully = balance.max(BigDecimal.ZERO).divideToIntegralValue(maximumPrice).longValueExact()
        val paidToday = tunnel.optBoolean("today_paid", false)
        when {
            fully == 0L && !paidToday -> "Нужно пополнить"
            else -> "Хватит до ${today.plusDays(fully + if (paidToday) 1 else 0)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}"
        }
    } catch (_: Exception) {
        "Хватит до —"
    }
}
