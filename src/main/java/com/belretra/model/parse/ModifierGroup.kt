/*
 * Maps the Parse class registered as ModifierGroup, holding a list of Modifier objects and an
 * optional price, with equality by objectId. getTotalPrice builds on this class's getPriceValue
 * and on each ModifierItem's getPriceValue to price the group with its default items included.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject
import java.util.ArrayList

@ParseClassName("ModifierGroup")
class ModifierGroup: ParseObject() {

    var name by ParseAttributeDelegate<String?>()
    var modifiers by ParseAttributeDelegate<ArrayList<Modifier>?>()
    var price by ParseAttributeDelegate<Int?>()

    override fun hashCode(): Int {
        return objectId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other is ModifierGroup) {
            return objectId.equals(other.objectId)
        }

        return false
    }

    /**
     * Returns price, or 0 when it is null.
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

    /**
     * Adds to the group price the price of every item marked selectedByDefault across all
     * modifiers; the local selected flag is ignored. For example, a group price of 1000 with
     * default items of 500 and 300 gives 1800. Null or empty modifier and item lists add nothing.
     */
    fun getTotalPrice(): Int {
        var totalPrice = getPriceValue();
        if (modifiers != null) {
            if (modifiers!!.size > 0) {
                for (modifier in modifiers!!) {
                    if (modifier.items != null) {
                        if (modifier.items!!.size > 0) {
                            for (item in modifier.items!!) {
                                if (item.selectedByDefault) {
                                    totalPrice += item.getPriceValue()
                                }
                            }
                        }
                    }
                }
            }
        }

        return totalPrice

    }

}
