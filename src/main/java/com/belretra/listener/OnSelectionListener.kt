package com.belretra.listener

import com.belretra.model.parse.ModifierGroup
import com.belretra.model.parse.OrderItemModifierGroup

/**
 * Told when a modifier group row is tapped; orderItemModifierGroup is the group's current
 * selection, or null when none was made yet.
 */
interface OnSelectionListener {
    fun onSelect(modifierGroup: ModifierGroup, orderItemModifierGroup: OrderItemModifierGroup?)
}
