/*
 * Category tile that inflates marketplace_category_item_view into itself and is filled through
 * bindItem, which sets the name, loads the icon from a URI string and toggles a dimmed look; child
 * views are found lazily after that inflation.
 */
package com.belretra.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.inoutdelivery.superpet.R

class MarketPlaceCategoryItemView : RelativeLayout {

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
        LayoutInflater.from(context).inflate(R.layout.marketplace_category_item_view, this, true)
    }

    /**
     * Both isActive branches set alpha explicitly, so a reused tile never keeps an earlier dimmed
     * state; a null iconImage leaves whatever image the view already shows.
     */
    fun bindItem(name: String, iconImage: String?, isActive: Boolean){
        this.name.text = name
        if(iconImage != null)
            image.setImageURI(Uri.parse(iconImage))

        if(!isActive)
            dimContent()
        else
            restoreContent()

    }

    /**
     * Drawable alpha runs 0 to 255, so 0x00 makes the text container's background fully
     * transparent while the icon drops to 20% opacity; a missing background is skipped by the safe
     * call.
     */
    fun dimContent(){
        textContainer.background?.alpha = 0x00
        image.alpha = 0.2F
    }

    /**
     * Undoes dimContent with full opacity for both the background (0xFF) and the icon.
     */
    fun restoreContent() {
        textContainer.background?.alpha = 0xFF
        image.alpha = 1F
    }

    val name: TextView by lazy {
        findViewById(R.id.name) as TextView
    }

    val image: SimpleDraweeView by lazy {
        findViewById(R.id.category_icon) as SimpleDraweeView
    }

    val textContainer : RelativeLayout by lazy {
        findViewById(R.id.text_container) as RelativeLayout
    }
}
