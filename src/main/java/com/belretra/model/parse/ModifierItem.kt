/*
 * Maps the Parse class registered as ModifierItem: a named, optionally priced choice with a
 * default-selection attribute and a separate local selected flag. Equality and hashCode use
 * objectId only.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.belretra.cart.formatPrice
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("ModifierItem")
class ModifierItem: ParseObject() {

    val name by ParseAttributeDelegate<String?>()
    val price by ParseAttributeDelegate<Int?>()
    val selectedByDefault by ParseAttributeDelegate<Boolean>()
    var selected: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (other is ModifierItem) {
            return objectId.equals(other.objectId)
        }

        return false
    }

    /**
     * Formats the price only when it is positive; a null, zero or negative price leaves the text
     * empty, so a price of 0 yields no label.
     */
    fun getPriceText(): String {
        var priceText = ""

        try {
            if (price != null) {
                if (price!! > 0)
                    priceText += formatPrice(price!!)
            }
        } catch (ex: Exception) {}

        return priceText
    }

    override fun hashCode(): Int {
        return objectId.hashCode()
    }

    /**
     * Returns price, or 0 when it is null; negative values pass through unchanged.
     */
    fun getPriceValue(): Int {
        var priceValue = 0

        try {
            if (price != null) {
                priceValue = price!!
            }
        } catch (ex: Exception) {}

        return priceValue
    }

}
