package com.valmevia.dgost.android

import java.math.BigDecimal

/**
 * Wallet amounts as whole cents. Stay sends plain decimals with at most two fraction digits, e.g.
 * "12.34", "-5" or "0.50"; a user may also type a comma as the decimal mark, e.g. "12,5".
 */
object WalletMoney {
    private val serverAmount = Regex("-?\\d+(\\.\\d{1,2})?")
    private val inputAmount = Regex("\\d+([.,]\\d{1,2})?")

    /**
     * "12.34" gives 1234; anything that is not a plain decimal gives null.
     */
    fun serverCents(value: String): Long? =
        value.trim().takeIf(serverAmount::matches)?.let(::cents)

    /**
     * A typed amount: "12,5" gives 1250. Blank, negative or malformed input gives null.
     */
    fun inputCents(value: String): Long? =
        value.trim().takeIf(inputAmount::matches)?.replace(',', '.')?.let(::cents)

    /**
     * 1234 gives "12.34", the same plain form Stay sends and accepts.
     */
    fun format(cents: Long): String = BigDecimal.valueOf(cents, 2).toPlainString()

    private fun cents(value: String): Long? =
        runCatching { BigDecimal(value).movePointRight(2).longValueExact() }.getOrNull()
}
