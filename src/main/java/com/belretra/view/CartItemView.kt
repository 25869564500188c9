/*
 * Displays one cart order item, showing its name, quantity and line total, plus an image when the
 * `show_cart_image` resource flag allows it. When the `show_details` resource is true, `bind` also
 * fills `modifiersContainer` with `CartItemModifierText` blocks. One block holds the item's flat
 * modifiers, and one more is added for each modifier group. The show and hide labels then toggle
 * whether those details are visible. `bind` clears the container first, so a view can be bound
 * again to another item.
 */
package com.belretra.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belretra.cart.formatPrice
import com.belretra.model.parse.OrderItem
import com.belretra.model.parse.getModifierItemNames
import com.inoutdelivery.superpet.R

open class CartItemView : LinearLayout {

    val name: TextView by lazy{findViewById(R.id.name) as TextView}
    val amount: TextView by lazy{findViewById(R.id.amount) as TextView}
    val price: TextView by lazy{findViewById(R.id.price) as TextView}
    val removeIcon: View by lazy { findViewById(R.id.remove_icon)}
    val swipeContent: View by lazy { findViewById(R.id.container)}
    val modifiersContainer : LinearLayout by lazy{findViewById(R.id.modifier_container) as LinearLayout}
    val showText : TextView by lazy{findViewById(R.id.show_text) as TextView}
    val hideText : TextView by lazy{findViewById(R.id.hide_text) as TextView}
    /**
     * Read once per view on first use, so the value stays fixed for the view's lifetime.
     */
    val showDetails : Boolean by lazy{ resources.getBoolean(R.bool.show_details) }
    val imageItem : ImageView by lazy{findViewById(R.id.cart_image_item) as ImageView}

    constructor(context: Context): super(context){
        inflateLayout()
    }


    constructor(context: Context, attrs: AttributeSet): super(context, attrs){
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        inflateLayout()
    }

    fun inflateLayout(){
        LayoutInflater.from(context).inflate(R.layout.cart_item_view, this, true)
    }

    fun bind(item : OrderItem){
        // An item with no product shows an empty name.
        name.text = if (item.product != null) item.product?.name else ""
        amount.text = item.amount.toString()
        // Shows the line total, not the unit price: for example, a price of 2.5 with an amount of
        // 3 passes 7.5 to `formatPrice`.
        price.text = formatPrice(item.price * item.amount)
        // The image is set only when both the resource flag is on and the product has an image. It
        // is loaded straight from the file's URL string with `setImageURI`.
        if (resources.getBoolean(R.bool.show_cart_image) && item.product?.image != null) {
            val file = item.product?.image!!
            imageItem.setImageURI(Uri.parse(file.url))
        }
        if (showDetails){
            val modifiers = item.modifiers.getModifierItemNames()
            // Removing the old blocks first keeps a rebound view from stacking the previous item's
            // modifiers.
            modifiersContainer.removeAllViews()
            // All flat modifier names go into a single block.
            if (modifiers.size > 0){
                showView(modifiersContainer)
                var view = CartItemModifierText(context)
                view.addModifiers(modifiers)
                modifiersContainer.addView(view)
            }
            // Each group gets its own block, so an item with two groups adds two
            // `CartItemModifierText` views after any flat block.
            if (item.modifiersGroups.size>0){
                showView(modifiersContainer)
                for (group in item.modifiersGroups) {
                    val view = CartItemModifierText(context)
                    var list = ArrayList<String>()
                    for (modifier in group.items){
                        // A modifier whose lookup throws is logged and skipped, and the rest of
                        // the group is still listed.
                        try {
                            var name = modifier.modifierItem.name
                            // A null name becomes an empty string, so the row is still added as a
                            // blank point.
                            if (name == null){
                                name = ""
                            }
                            list.add(name)
                        } catch(e : Exception) {
                            Log.i("error_add_modifier", e.message)
                        }
                    }
                    view.addModifiers(list)
                    modifiersContainer.addView(view)
                }
            }

            // These listeners are set again on every `bind`, replacing the earlier ones. The show
            // label expands the details and reveals the hide label, and the hide label reverses
            // that.
            showText.setOnClickListener {
                hideView(showText)
                showView(modifiersContainer)
                showView(hideText)
            }

            hideText.setOnClickListener {
                showView(showText)
                hideView(modifiersContainer)
                hideView(hideText)
            }
        }
    }
}
