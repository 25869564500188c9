package com.belretra.listener

import android.view.ViewGroup
import com.belretra.model.parse.Modifier
import com.belretra.model.parse.ModifierItem
import com.belretra.view.AdditionalItemView

/**
 * Told when the checkbox of a modifier item is checked or unchecked. viewGroup is the modifier's
 * section: child 0 is its header, item i is child i + 1.
 */
interface AdditionalItemListener {
    fun onItemAdded(modifier: Modifier, modifierItem: ModifierItem, view: AdditionalItemView, viewGroup: ViewGroup)

    fun onItemRemoved(modifier: Modifier, modifierItem: ModifierItem, view: AdditionalItemView, viewGroup: ViewGroup)
}
