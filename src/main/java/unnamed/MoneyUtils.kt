package unnamed

/**
 * Formats amounts that Play Billing gives in micros (millionths of the currency unit).
 */
object MoneyUtils {
    /** A price in micros shown with two decimals, e.g. 2499166 -> "2.50". */
    fun toDisplayPrice(micros: Long): String = String.format("%.2f", micros / 1_000_000.0)
}
