/*
 * Builds one clickable GroupModifierItemView per ModifierGroup, in list order, and appends each to
 * the given container, styled with the unselected background and icon tint. Clicks are passed to
 * the OnSelectionListener together with the group and the view's mOrderItemModifierGroup.
 */
package com.belretra.model.parse

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.belretra.cart.formatPrice
import com.belretra.listener.OnSelectionListener
import com.belretra.view.GroupModifierItemView
import com.belretra.view.setBottomMargin
import com.belretra.view.setTopMargin
import com.belretra.view.tintDrawable
import com.inoutdelivery.superpet.R

fun List<ModifierGroup>.addModifierGroupItemViews(context: Context, container: ViewGroup, callback: OnSelectionListener) {
    this.forEach { modifierGroup ->
        if (modifierGroup.modifiers != null) {
            val view = GroupModifierItemView(context)
            // The price shown is the total including default items, but only when the group's own
            // price is nonzero. A group priced 0 shows its name alone, even if its default items
            // cost something.
            if (modifierGroup.getPriceValue() != 0) {
                view.bind(modifierGroup.name, formatPrice(modifierGroup.getTotalPrice()))
            } else {
                view.bind(modifierGroup.name)
            }
            view.setTopMargin(context.resources.getDimension(R.dimen.detail_buttons_margin).toInt())
            view.setBottomMargin(context.resources.getDimension(R.dimen.detail_buttons_margin).toInt())
            view.setBackgroundResource(R.color.group_modifier_unselected_color)

            val iconDrawable: Drawable = view.icon_edit.drawable
            tintDrawable(context, iconDrawable, R.color.group_modifier_unselected_icon_color)

            container.addView(view)

            view.isClickable = true
            view.setOnClickListener() {
                // Clicks do nothing unless the view is in addMode and the group has at least one
                // modifier.
                if (view.addMode) {
                    if (modifierGroup.modifiers!!.size > 0)
                        callback.onSelect(modifierGroup, view.mOrderItemModifierGroup)
                }

            }

        }
    }

}
