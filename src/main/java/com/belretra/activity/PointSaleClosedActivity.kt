/*
 * Shows a store-closed screen that lists the cart store's schedules in a vertical RecyclerView.
 * The see-menu button only finishes the activity, which returns the user to the previous screen.
 */
package com.belretra.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.belretra.adapter.PointSaleHoursAdapter
import com.belretra.analytics.Analytics
import com.belretra.cart.Cart
import com.inoutdelivery.superpet.R

class PointSaleClosedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.point_sale_closed)

        Analytics.trackEvent(Analytics.EventNames.pointSaleClosedScreen)

        val hoursRv = findViewById<RecyclerView>(R.id.hours_rv)
        val llmanager = LinearLayoutManager(this)
        llmanager.orientation = LinearLayoutManager.VERTICAL
        hoursRv.layoutManager = llmanager

        val adapter = PointSaleHoursAdapter()
        // Cart.store and its schedules must be non-null before this activity starts, or onCreate
        // throws.
        val list = Cart.store!!.schedules!!
        // toMutableList copies the schedules into a new list, so the adapter does not share the
        // store's list.
        adapter.items = list.toMutableList()

        hoursRv.adapter = adapter

        // The safe call means a layout without see_menu gets no click handler.
        findViewById<View>(R.id.see_menu)?.setOnClickListener { finish() }

    }


}
