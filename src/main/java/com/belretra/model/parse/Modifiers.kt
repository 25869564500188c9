/*
 * Extension helpers over a list of modifier groups build one vertical section per group, made of a
 * header and the item rows. They also seed an order item with the default choices, clear every
 * selection and find a required group left empty. The view builder passes the caller's earlier
 * selections on to the item rows, and the required-group check reads the same selected flags those
 * rows set.
 */
package com.belretra.model.parse

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.belretra.listener.AdditionalItemListener
import com.belretra.view.ModifierHeaderView

fun List<Modifier>.addModifierGroupViews(
    context: Context,
    container: ViewGroup,
    activity: Activity,
    callback: AdditionalItemListener,
    selectedItems: List<ModifierItem>?,
) {
    for (modifier in this) {
        val items = modifier.items
        // Groups without items get no section at all, not even a header.
        if (items == null || items.size <= 0) continue

        val layout = LinearLayout(context)
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        layout.orientation = LinearLayout.VERTICAL

        val header = ModifierHeaderView(context)
        // Example: an effective max of 3 gives "Max 3"; a max of 0 with selectUnique gives "Max
        // 1"; with neither, the free-selection text is used, and the next step appends the
        // required or optional note on a second line.
        var selectionHint =
            if (modifier.getEffectiveMaxSelect() > 0) "Max ${modifier.getEffectiveMaxSelect()}"
            else if (modifier.selectUnique) "Max 1"
            else "Selección libre"
        selectionHint =
            if (modifier.required) "$selectionHint\n(Requerido)"
            else "$selectionHint\n(Opcional)"
        header.bindHeader(modifier.name, selectionHint)
        layout.addView(header)

        items.addModifierViews(layout, activity, callback, modifier, selectedItems)

        container.addView(layout)
    }
}

fun List<Modifier>.applyToOrderItem(orderItem: OrderItem) {
    // Earlier single modifiers are dropped first, so a second call does not add the defaults
    // twice; the index passed is the item's position in its group's list.
    orderItem.clearModifiers()
    for (modifier in this) {
        val itemList = modifier.items
        if (itemList != null) {
            itemList.forEachIndexed { index, item ->
                if (item.selectedByDefault) {
                    orderItem.addModifier(modifier, index)
                }
            }
        }
    }
}

fun List<Modifier>.clearAllSelections() {
    for (modifier in this) {
        val items = modifier.items ?: continue
        items.clearSelections()
    }
}

/**
 * Returns the name of the first required group with no selected item. Returns null when every
 * required group has a selection or when modifiers is null. Required groups whose item list is
 * null are skipped.
 */
fun findUnselectedRequiredGroup(modifiers: List<Modifier>?): String? {
    if (modifiers != null) {
        for (modifier in modifiers) {
            if (modifier.required) {
                val items = modifier.items
                if (items != null && !hasSelection(items)) return modifier.name
            }
        }
    }
    return null
}
