/*
 * Shows the pickup points of sale and records which one the user picks. When the view is created,
 * it sets the service type, empties the cart and shows the loading view, then asks CloudApi for
 * the points. If the answer is non-empty, it fills the list and preselects the first point as the
 * cart's store. Tapping an item stores that point, saves the pickup flag and opens MainActivity.
 */
package com.belretra.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.belretra.BelretraApp
import com.belretra.activity.MainActivity
import com.belretra.activity.TypeServiceActivity
import com.belretra.adapter.PointSaleAddressAdapter
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.view.showView
import com.belretra.view.hideView
import com.inoutdelivery.superpet.R

class PointSaleAddressFragment : Fragment() {

    private var rootView: View? = null

    /**
     * These lazy lookups read `view`, so they must first be used after onViewCreated. Each caches
     * the first result.
     */
    val loading: View? by lazy { view?.findViewById<View>(R.id.loading) }
    val back: View? by lazy { view?.findViewById<View>(R.id.back_button) }
    val addressPointSales: ListView by lazy { view?.findViewById<View>(R.id.address_list) as ListView }

    val editor by lazy {BelretraApp.app!!.editor}

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_point_sale_address, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        TypeServiceActivity.serviceType = 1
        // The cart is emptied each time this view is created, before any store is chosen.
        Cart.clear()
        loading.showView()
        CloudApi.getPickupPointSales { pointSales,e ->
            // An answer that arrives after this list was left or replaced is dropped.
            if (activity == null) return@getPickupPointSales
            loading.hideView()
            // A null or empty answer only hides the loading view and leaves the list empty.
            if (pointSales != null && pointSales.isNotEmpty()) {
                addressPointSales.adapter = PointSaleAddressAdapter(activity!!,pointSales)
                // Preselecting the first point gives Cart a store even if the user taps nothing.
                Cart.setStore(pointSales.get(0))
                addressPointSales.setOnItemClickListener({parent,view,position,id ->
                    Cart.setStore(pointSales.get(position))
                    // commit writes the pickup flag synchronously, before MainActivity is started.
                    editor.putBoolean(BelretraApp.pickupKey, true).commit()
                    MainActivity.setServiceTypeChosen("true")
                    val i = Intent(activity, MainActivity::class.java)
                    i.putExtra("typeService",true)
                    startActivity(i)
                })
            }
        }
        back!!.setOnClickListener {
            activity!!.onBackPressed()
        }
    }
}
