/*
 * A single row showing a delivery cost under a title; bind sets the cost text and setTitle sets
 * the label, in either order.
 */
package com.belretra.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.inoutdelivery.superpet.R

class DeliveryCostView : RelativeLayout {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    val deliveryCost: TextView by lazy {
        findViewById(R.id.delivery_cost) as TextView
    }

    val titleDeliveryCost: TextView by lazy {
        findViewById(R.id.title_delivery_cost) as TextView
    }

    fun initView() {
        LayoutInflater
                .from(context)
                .inflate(R.layout.delivery_cost_row, this, true)
    }

    fun bind(deliveryCost: String) {
        this.deliveryCost.text = deliveryCost
        // The cost is compared to the localized free string, so the highlight colour applies only
        // when the caller passes exactly that text; other values keep whatever colour the view
        // already has.
        if (deliveryCost == resources.getString(R.string.free)) {
            this.deliveryCost.setTextColor(resources.getColor(R.color.cart_discount))
        }
    }
    fun setTitle(mTitle: String) {
        this.titleDeliveryCost.text = mTitle
    }
}
