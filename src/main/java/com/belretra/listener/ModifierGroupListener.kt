package com.belretra.listener

import com.belretra.model.parse.ModifierGroup
import com.belretra.model.parse.OrderItemModifier
import com.belretra.model.parse.OrderItemModifierGroup

/**
 * Answer of the modifier group dialog: onModifierGroupAdded for a confirmed new selection of a
 * group, onModifierGroupEdited for an existing selection that was edited in place.
 */
interface ModifierGroupListener {
    fun onModifierGroupAdded(modifierGroup: ModifierGroup, orderItemModifiers: ArrayList<OrderItemModifier>)

    fun onModifierGroupEdited(orderItemModifierGroup: OrderItemModifierGroup)
}
