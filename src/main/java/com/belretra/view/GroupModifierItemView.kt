/*
 * A row for a group of order item modifiers, with a label and edit and remove icons inflated from
 * one layout. bind writes only the label; the icons, the stored group and addMode, which starts as
 * true, are not touched by bind.
 */
package com.belretra.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belretra.model.parse.OrderItemModifierGroup
import com.inoutdelivery.superpet.R

class GroupModifierItemView : LinearLayout {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    val text: TextView by lazy {
        findViewById(R.id.text) as TextView
    }

    val icon_edit: ImageView by lazy {
        findViewById(R.id.icon_edit) as ImageView
    }

    val icon_remove: ImageView by lazy {
        findViewById(R.id.icon_remove) as ImageView
    }

    var mOrderItemModifierGroup: OrderItemModifierGroup? = null

    var addMode: Boolean = true

    fun initView() {
        LayoutInflater
                .from(context)
                .inflate(R.layout.group_modifier_view_item, this, true)
    }

    fun bind(text: String?, subtotal: String? = null) {
        // With a subtotal, both values fill the placeholders of a format string resource;
        // otherwise the label is the text alone, and a null text leaves it empty.
        if (subtotal != null) {
            this.text.text = resources.getString(R.string.group_modifier_title_price, text, subtotal)
        } else {
            this.text.text = text
        }
    }
}
