/*
 * Extension helpers over a list of modifier items read and clear their selected flags and build
 * one toggle row per item inside a group view. Row building sets each item's starting checked
 * state, either from a list of earlier selections or from the item's default flag within the
 * group's limits. It then subscribes to the toggle, so later checks and unchecks reach the
 * listener as add and remove calls.
 */
package com.belretra.model.parse

import android.app.Activity
import android.view.ViewGroup
import com.belretra.listener.AdditionalItemListener
import com.belretra.view.AdditionalItemView
import com.jakewharton.rxbinding.widget.RxCompoundButton

// Index of the first selected item, or the list size when none is selected.
fun List<ModifierItem>.countLeadingUnchecked(): Int {
    var count = 0
    for (item in this) {
        if (item.selected) break
        count++
    }
    return count
}

/**
 * Any failure to clear a flag is swallowed, so the loop goes on to the next item.
 */
fun List<ModifierItem>.clearSelections() {
    for (item in this) {
        try {
            item.selected = false
        } catch (_: Exception) {
        }
    }
}

fun List<ModifierItem>.addModifierViews(
    viewGroup: ViewGroup,
    activity: Activity,
    callback: AdditionalItemListener,
    modifier: Modifier,
    selectedItems: List<ModifierItem>?
) {
    for (item in this) {
        val itemView = AdditionalItemView(activity)
        itemView.bind(item.name!!, item.getPriceText())
        viewGroup.addView(itemView)

        // When a selection list is given, defaults are ignored and only the items it contains
        // start checked.
        if (selectedItems != null) {
            if (selectedItems.contains(item)) {
                item.selected = true
                itemView.toggle.setChecked(true)
            }
        } else if (item.selectedByDefault) {
            val isUniqueEmpty = modifier.selectUnique && modifier.countSelectedItems() == 0
            val belowMax = modifier.countSelectedItems() < modifier.getEffectiveMaxSelect()
            if (isUniqueEmpty || belowMax) {
                item.selected = true
                itemView.toggle.setChecked(true)
            }
        }

        RxCompoundButton.checkedChanges(itemView.toggle)
            .subscribe { isChecked ->
                if (isChecked) {
                    callback.onItemAdded(modifier, item, itemView, viewGroup)
                } else {
                    callback.onItemRemoved(modifier, item, itemView, viewGroup)
                }
            }
    }
}

fun hasSelection(items: List<ModifierItem>?): Boolean {
    if (items == null) return false
    for (item in items) {
        if (item.selected) return true
    }
    return false
}
