/*
 * Header view whose constructors each inflate header_text_view into it; its title text and edit
 * icon are found in that content on first use and cached for callers to fill.
 */
package com.belretra.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.inoutdelivery.superpet.R

class HeaderTextView: LinearLayout {

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout()
    }

    /**
     * Passing this with attachToRoot true adds the inflated content as children of this view,
     * where the lazy lookups below search.
     */
    fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.header_text_view, this, true)
    }

    val headerTitle: TextView by lazy {
        findViewById(R.id.text) as TextView
    }

    val editIcon: ImageView by lazy {  findViewById(R.id.icon_edit) as ImageView  }

}
