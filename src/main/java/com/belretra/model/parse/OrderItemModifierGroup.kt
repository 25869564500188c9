/*
 * Pairs a modifier group with the modifier items chosen in it and prices the pair as the group's
 * own price plus its items' stored prices.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("OrderItemModifierGroup")
class OrderItemModifierGroup() : ParseObject() {

    var group by ParseAttributeDelegate<ModifierGroup>()

    var items by ParseAttributeDelegate<ArrayList<OrderItemModifier>>()

    constructor(modifierGroup: ModifierGroup, items: ArrayList<OrderItemModifier>): this() {
        this.group = modifierGroup
        this.items = items
    }

    /**
     * Hashes items as a set, so reordered lists, which equals treats as equal, also hash alike.
     */
    override fun hashCode(): Int {
        var result = 1
        result *= group.hashCode() + 31
        result *= items.toSet().hashCode() + 31
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Equal when groups match and both hold the same items; item order does not matter.
        return when (other) {
            is OrderItemModifierGroup -> group == other.group && items.size == other.items.size && items.containsAll(other.items)
            else -> false
        }
    }

    /**
     * items.sumPrices here is the OrderItemModifier list version, which adds each captured price.
     */
    fun getTotalPrice() = group.getPriceValue() + items.sumPrices()

}
