/*
 * A product card showing name, price and image, plus a struck-through previous price and a
 * discount label when the layout has those views. Only the single-context constructor inflates the
 * layout, so bindProduct relies on the lazy lookups finding children that are already present. The
 * image height is scaled from the product's stored width and height, so the aspect ratio holds at
 * the target width. That width is the full screen width, or 46% of it when the masonry flag is
 * set.
 */
package com.belretra.view

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.belretra.activity.getScreenWidth
import com.belretra.cart.formatPercent
import com.belretra.cart.formatPrice
import com.belretra.imageloader.ImageLoaderManager
import com.belretra.model.parse.Product
import com.inoutdelivery.superpet.R

class ProductItemView : RelativeLayout {

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.product_item_view, this, true)
    }

    fun bindProduct(product: Product) {
        name.text = product.name
        // A price of zero or less leaves the price text empty.
        if (product.calculatePrice() > 0) price.text = product.calculatePrice().formatPrice()
        else price.text = ""

        // Clearing the bitmap first stops a reused view from showing the previous product's image
        // while loading, or when the new product has none.
        image.setImageBitmap(null)
        if (product.image != null) {
            val url = product.image!!.url
            ImageLoaderManager.displayImage(url, image, ImageLoaderManager.createDisplayImageOptions()!!)
        }

        if (product.imageWidth != null && product.imageHeight != null) {
            // Example: on a 1000 px screen in masonry mode the width is 460. An 800x1200 image
            // then gets a height of 460 * 1200 / 800 = 690.
            val widthReal = screenWidth.toDouble() * (if (masonry) .46 else 1.0)
            val heightReal = widthReal * product.imageHeight!!.toInt() / product.imageWidth!!.toInt()
            val layoutParams = image.layoutParams
            layoutParams.width = widthReal.toInt()
            layoutParams.height = heightReal.toInt()
            image.layoutParams = layoutParams
        }

        // These views are optional. The previous price text is built from the price text just set,
        // and the discount label always shows 30 formatted as a percent.
        if (previous_price != null && discount != null) {
            previous_price!!.paintFlags = previous_price!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            previous_price!!.text = resources.getString(R.string.discount_message, price.text.toString())
            discount!!.text = 30.formatPercent()

        }

    }

    val name: TextView by lazy { findViewById(R.id.name) as TextView }
    val image: ImageView by lazy { findViewById(R.id.image) as ImageView }
    val price: TextView by lazy { findViewById(R.id.price) as TextView }
    /**
     * The nullable type covers layouts without this view, where the lookup yields null.
     */
    val previous_price: TextView? by lazy { findViewById<TextView>(R.id.previous_price) }
    val discount: TextView? by lazy { findViewById<TextView>(R.id.discount) }
    /**
     * The context must be an Activity, or the first access throws.
     */
    val screenWidth: Int by lazy { (context as Activity).getScreenWidth() }
    val masonry by lazy { resources.getBoolean(R.bool.masonry) }

}
