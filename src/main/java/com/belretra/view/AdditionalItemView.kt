/*
 * A row view that inflates `modifier_item_view` into itself when constructed and exposes a
 * checkbox, a title and a price label. `bind` fills only the two texts.
 */
package com.belretra.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.inoutdelivery.superpet.R
import com.rey.material.widget.CheckBox

class AdditionalItemView: LinearLayout {
    /**
     * These lookups are lazy, so they resolve on first access, after the constructor has inflated
     * the children.
     */
    val toggle: CheckBox by lazy{findViewById(R.id.toggle) as CheckBox}
    val title: TextView by lazy{findViewById(R.id.title) as TextView}
    val price: TextView by lazy{findViewById(R.id.price) as TextView}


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
        // Because `attachToRoot` is true, the inflated views become direct children of this
        // layout, which lets `findViewById` find them.
        LayoutInflater.from(context).inflate(R.layout.modifier_item_view, this, true)

    }

    /**
     * `toggle` is left unchanged, so its checked state stays as it was.
     */
    fun bind(title : String, price : String){
        this.title.text = title
        this.price.text = price
    }
}
