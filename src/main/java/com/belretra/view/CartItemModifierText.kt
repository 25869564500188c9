/*
 * A compound view that lists modifier names as small, single-line rows inside its `content`
 * container. Each call to `addModifiers` appends one `TextView` per name and never removes earlier
 * rows, so callers that rebind must supply a fresh instance.
 */
package com.belretra.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.inoutdelivery.superpet.R

class CartItemModifierText : LinearLayout {
    val content : LinearLayout by lazy{findViewById(R.id.content_item_modifier) as LinearLayout}

    constructor(context : Context): super(context){
        inflateLayout()
    }

    constructor(context: Context, attrs : AttributeSet): super(context, attrs){
        inflateLayout()
    }

    constructor(context: Context, attrs : AttributeSet, defStyleAttr : Int): super(context, attrs, defStyleAttr){
        inflateLayout()
    }

    fun inflateLayout(){
        LayoutInflater.from(context).inflate(R.layout.cart_item_modifier_text, this, true)
    }

    /**
     * An empty list adds nothing, and duplicate names produce duplicate rows.
     */
    fun addModifiers(names: ArrayList<String>){
        for(name in names){
            content.addView(createModifierView(name))
        }
    }

    fun createModifierView(text : String) : TextView{
        val view = TextView(context)
        // The name is formatted through the `point` string resource as its argument instead of
        // being shown raw.
        view.setText(resources.getString(R.string.point, text))
        view.setTextColor(resources.getColor(R.color.cart_modifier))
        // The 11 sp size scales with the user's font setting, and long names are cut to one line
        // with a trailing ellipsis.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f)
        view.ellipsize = TextUtils.TruncateAt.END
        view.maxLines = 1
        return view
    }

}
