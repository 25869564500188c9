package com.belretra.model

import com.belretra.cart.formatPercent as cartFormatPercent
import com.belretra.cart.formatPrice as cartFormatPrice

/**
 * The cart's price formats (cart/PriceFormat.kt), under the package that the model and the views
 * import them from, in both call forms.
 */
fun Int.formatPrice(): String = cartFormatPrice()

@JvmName("formatPriceOf") fun formatPrice(value: Int): String = value.cartFormatPrice()

fun Int.formatPercent(): String = cartFormatPercent()
