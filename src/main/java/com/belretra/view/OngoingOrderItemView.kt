/*
 * Row for an ongoing order: bindOrder fills the address and formatted total, then shows either the
 * customer line or the state badge. When the is_market_place resource is true and the order has a
 * point of sale, the customer's name replaces the state; otherwise bindState shows a shortened
 * state name and a background chosen by the state's id.
 */
package com.belretra.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.belretra.cart.formatPrice
import com.belretra.model.parse.Order
import com.inoutdelivery.superpet.R

class OngoingOrderItemView : LinearLayout {

    /**
     * Read from resources on first use and reused for every later bind.
     */
    val isMarketPlace: Boolean by lazy { resources.getBoolean(R.bool.is_market_place) }

    constructor(context: Context) : super(context) { inflateLayout() }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { inflateLayout() }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) { inflateLayout() }

    fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.ongoing_order_item, this, true)
    }

    fun bindOrder(order: Order) {
        // A pickup order has no consumerAddress; a missing address shows as empty text.
        address.text = order.consumerAddress?.address ?: ""
        price.text = formatPrice(order.total)

        // Each branch sets the visibility of both customer and state, so a reused row never shows
        // both at once.
        if(isMarketPlace && order.pointSale != null){
            showView(customer)
            hideView(state)
            customer.text = order.pointSale!!.customer?.name
        } else {
            hideView(customer)
            bindState(order)
        }

    }

    fun bindState(order: Order) {
        showView(state)
        // order.state must be set here; the !! calls throw if it is null.
        val text = order.state!!.name
        // Only the first word of the state name is shown
        if (text.contains(" ")) {
            val index = order.state!!.name.indexOf(" ")
            // For a name such as "On route", indexOf gives 2 and substring(0, 2) yields "On".
            state.text = text.substring(0, index)
        } else {
            state.text = order.state!!.name
        }

        // A state whose objectId equals ORDER_CANCELED gets the alternative rounded background;
        // any other state gets the default one.
        if(order.state!!.objectId.equals(ORDER_CANCELED))
            state.setBackgroundResource(R.drawable.round_rect_alternative)
        else
            state.setBackgroundResource(R.drawable.round_rect)
    }

    val ORDER_CANCELED = "k4oUYyuVZ7"

    val customer : TextView by lazy { findViewById(R.id.order_customer) as TextView }

    val address: TextView by lazy {
        findViewById(R.id.address) as TextView
    }

    val state: TextView by lazy {
        findViewById(R.id.order_state) as TextView
    }

    val price: TextView by lazy {
        findViewById(R.id.price) as TextView
    }

}
