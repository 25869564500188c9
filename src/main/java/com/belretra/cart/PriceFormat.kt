/*
 * Formats integers as "$ " prices or "%" percentages with the cart's shared format, turning commas
 * into dots.
 */
package com.belretra.cart

import java.text.DecimalFormat

fun Int.formatPrice(): String{
    val format: DecimalFormat = Cart.getPriceFormat()

    // For example, 1234567 gives "$ 1.234.567" where the locale groups with commas.
    return ("$ ${format.format(this)}").replace(",", ".")
}

@JvmName("formatPriceOf") fun formatPrice(value: Int): String = value.formatPrice()

fun Int.formatPercent(): String{
    val format: DecimalFormat = Cart.getPriceFormat()

    return ("${format.format(this)}%").replace(",", ".")
}
