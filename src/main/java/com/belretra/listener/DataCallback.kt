package com.belretra.listener

import com.belretra.model.parse.ModifierGroup
import com.belretra.model.parse.OrderItemModifier
import com.belretra.model.parse.OrderItemModifierGroup

/**
 * Answer of the modifier group dialog: onLoaded for a confirmed new selection of a group, onFailed
 * for an existing selection that was edited in place.
 */
interface DataCallback {
    fun onLoaded(modifierGroup: ModifierGroup, orderItemModifiers: ArrayList<OrderItemModifier>)

    fun onFailed(orderItemModifierGroup: OrderItemModifierGroup)
}
