/*
 * Shows the user's ongoing orders in a vertical list and reloads them from CloudApi each time the
 * activity resumes. fetchOrders hands back two lists, or two nulls after logging an error.
 * loadOrders fills the adapter from the first list and may open a rating screen for the second.
 * The ratingPending flag is shared by loadOrders and onActivityResult: it is set when a rating
 * screen is opened and cleared when that result arrives, which triggers another reload. Tapping a
 * row pushes an OrderDetailFragment for that order onto the back stack.
 */
package com.belretra.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import com.belretra.BelretraApp
import com.belretra.adapter.OngoingOrderAdapter
import com.belretra.analytics.CloudApi
import com.belretra.fragments.OrderDetailFragment
import com.belretra.listener.RecyclerItemClickSupport
import com.belretra.model.parse.Order
import com.belretra.view.hideView
import com.belretra.view.setupVerticalList
import com.belretra.view.showView
import com.belretra.view.tintDrawable
import com.inoutdelivery.superpet.R

class OngoingOrdersActivity : BaseActivity() {
    val ordersRv: RecyclerView by lazy { findViewById(R.id.orders_rv) as RecyclerView }
    val toolbar by lazy { findViewById(R.id.toolbar) as Toolbar }

    private val isMarketPlace by lazy { resources.getBoolean(R.bool.is_market_place) }

    val ordersAdapter = OngoingOrderAdapter()
    var detailsFragment : OrderDetailFragment? = null

    /**
     * Stays true from opening a rating screen until onActivityResult sees orderRatingRequestCode.
     * While it is true, an empty order list does not close this screen, and no further rating
     * screen is opened.
     */
    var ratingPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ongoing_orders)
        setupOrdersRv()
        setupToolbar()
    }

    override fun onResume() {
        super.onResume()
        loadOrders()
    }

    fun loadOrders(){
        showView(loading)
        fetchOrders { orders, ordersToRate ->
            hideView(loading)
            // Only the first order awaiting a rating is opened, and only while no rating screen is
            // open; any others come up on later reloads.
            if (ordersToRate != null && ordersToRate.size > 0 && !ratingPending){
                openOrderRating(ordersToRate[0].objectId)
                ratingPending = true
            }
            if(orders != null && orders.size > 0) {
                ordersAdapter.setItems(orders.toMutableList())
            } else if(!ratingPending) {
                ordersAdapter.clearItems()
                onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == orderRatingRequestCode){
            // Cleared before reloading so the reload can open the next order still awaiting a
            // rating.
            ratingPending = false
            loadOrders()
        }
    }

    fun setupOrdersRv() {
        setupVerticalList(ordersRv, this)
        ordersRv.adapter = ordersAdapter
        RecyclerItemClickSupport.addTo(ordersRv).setOnItemClickListener(object: RecyclerItemClickSupport.ItemClickCallback {
            override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
                detailsFragment = OrderDetailFragment()
                // The position is resolved against the adapter's current items, so a tap maps to
                // the order list most recently passed to setItems.
                val order = ordersAdapter.items[position]
                val args = Bundle()
                args.putString(OrderDetailFragment.orderIdKey, order.objectId)
                detailsFragment!!.arguments = args
                addFragmentToBackStack(detailsFragment!!, R.id.fragment_container)
            }
        })
    }

    fun setupToolbar(){
        toolbar.setTitle(R.string.ongoing_orders)
        if(resources.getBoolean(R.bool.custom_back_navigation_icon)){
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back)
            tintDrawable(this, toolbar.navigationIcon!!, R.color.toolbar_back_navigation_icon_color)
        }
        else {
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Errors are not passed on: the exception is logged and the callback gets two nulls, which
     * loadOrders treats like an empty result.
     */
    fun fetchOrders(callback: (ongoingOrders: List<Order>?, ordersToRate: List<Order>?) -> Unit) {
        CloudApi.getOrders { ordersToFulfill, ordersToRate, ex ->
            if (ex != null) {
                BelretraApp.instance!!.logException(ex)
                callback(null, null)
            } else {
                callback(ordersToFulfill, ordersToRate)
            }
        }
    }
}
