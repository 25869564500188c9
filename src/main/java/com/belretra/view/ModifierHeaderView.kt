/*
 * Header row for a modifier group: it inflates modifier_header into itself, and bindHeader writes
 * a name and a condition into two child text views that are looked up lazily once inflation has
 * run.
 */
package com.belretra.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.inoutdelivery.superpet.R

class ModifierHeaderView: RelativeLayout {

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout()
    }

    fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.modifier_header, this, true)
    }

    /**
     * A null name shows as empty text, since TextView treats null text as empty.
     */
    fun bindHeader(name : String?, condition: String){
        this.name.text = name
        this.condition.text = condition
    }

    val name : TextView by lazy {
        findViewById(R.id.name) as TextView
    }
    val condition : TextView by lazy {
        findViewById(R.id.condition) as TextView
    }
}
