/*
 * Rewrites status text for display. A message stating a required ruble amount becomes a top-up
 * prompt that uses a comma decimal, so 1.5 becomes 1,5; any other message has its brand names
 * normalized.
 */
package app.most.phone

object AppText {
    @JvmStatic
    fun status(value: String): String {
        val trial = "^Для дня с трафиком нужно\\s+([0-9]+(?:[.,][0-9]+)?)\\s*₽\\."
            .toRegex()
            .find(value.trim())
        if (trial != null) {
            return "Для старта нужно не менее " +
                trial.groupValues[1].replace('.', ',') +
                " ₽. Пополните баланс."
        }
        return value
            .replace("H2 · Tunnel", "H2·VPN")
            .replace("H2 Tunnel", "H2·VPN")
            .replace("\\bH2\\b(?![·/\\-])".toRegex(), "H2·VPN")
            .replace("\\bTunnel\\b(?![-_])".toRegex(), "H2·VPN")
    }
}
