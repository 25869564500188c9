/*
 * Records one chosen item of a modifier on an order item, keeping the modifier, the chosen item
 * and that item's price.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("OrderItemModifier")
class OrderItemModifier() : ParseObject() {

    var modifier by ParseAttributeDelegate<Modifier>()

    var modifierItem by ParseAttributeDelegate<ModifierItem>()

    var price by ParseAttributeDelegate<Int>()

    /**
     * Looks up the item at index in modifier.items and copies its price now, so later price
     * changes do not reach this record; null items or an out-of-range index throw.
     */
    constructor(modifier: Modifier, index: Int): this() {
        this.modifier = modifier
        modifierItem = modifier.items!![index]
        price = modifier.items!![index].getPriceValue()
    }

    /**
     * Hashes only modifier and modifierItem, matching equals, so price is ignored; for example,
     * hashes 1 and 2 give 32 × 33 = 1056.
     */
    override fun hashCode(): Int {
        var result = 1
        result *= modifier.hashCode() + 31
        result *= modifierItem.hashCode() + 31
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is OrderItemModifier -> modifier == other.modifier && modifierItem == other.modifierItem
            else -> false
        }
    }
}
