/*
 * Shows the screen for a device address outside delivery coverage. The toolbar title comes from
 * the cart's device address, and the list shows a fixed apology row followed by points of sale
 * fetched from CloudApi. Tapping a point-of-sale row stores a ConsumerAddress at that sale's
 * location in Cart.deliveryAddress and leaves through onBackPressed. setupList runs before
 * loadAreas so the apology row sits at index 0, ahead of the fetched items, and list positions
 * line up with adapter.items.
 */
package com.belretra.activity

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.belretra.adapter.OutOfCoverageAdapter
import com.belretra.analytics.Analytics
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.listener.RecyclerItemClickSupport
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.CustomerPointSale
import com.belretra.view.hideView
import com.belretra.view.setupVerticalList
import com.belretra.view.showView
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint

class OutOfCoverageActivity : BaseActivity() {

    private val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    val toolbarTitle: TextView by lazy { findViewById<TextView>(R.id.toolbar_title) }
    /**
     * Created with the activity; setupList and loadAreas both add to its items list.
     */
    var adapter: OutOfCoverageAdapter = OutOfCoverageAdapter()
    val areasRv: RecyclerView by lazy { findViewById<RecyclerView>(R.id.areas_rv) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_out_of_coverage)

        Analytics.trackEvent(Analytics.EventNames.outOfCoverageScreen)
        // Stays visible until the loadAreas callback hides it, whether or not the fetch succeeded.
        loading.showView()
        showAddress()
        setupList()
        loadAreas()
    }

    fun showAddress(){

        // Throws if Cart.deviceAddress or its resolvedAddress is null; the exception is only
        // logged and the toolbar title keeps its layout text.
        try{
            toolbarTitle.text = getString(R.string.group_modifier_title_price,
                    stripAddressHashtag(Cart.deviceAddress!!.resolvedAddress!!.getAddressLine(0)),
                    Cart.deviceAddress!!.resolvedAddress!!.getAddressLine(1) ?: "")
        }catch (ex:Exception){
            Log.i("errorOutCoverage", ex.message ?: ex.toString())
        }
    }

    fun loadAreas(){

        // The callback receives null on failure. Fetched items are appended after the apology row,
        // so tapped position n maps to adapter.items[n].
        CloudApi.getPointSales { list: ArrayList<CustomerPointSale>? ->

            loading.hideView()
            if (list != null) {
                // Adds to the existing items rather than replacing them, so a second loadAreas
                // call would add every point of sale again.
                adapter.items.addAll(list)
                adapter.notifyDataSetChanged()


            } else {
                Toast.makeText(this, "Error", Toast.LENGTH_LONG).show()
            }
        }

    }

    override fun onBackPressed() {

        // Goes to the marketplace only when the is_market_place flag is true and no delivery
        // address has been chosen; every other case goes to the main activity.
        if (resources.getBoolean(R.bool.is_market_place) && Cart.deliveryAddress == null) {

            openMarketPlace(this)
        }else{

            openMainActivity(this)
        }
        // Finishes in both branches, so this screen does not stay on the back stack.
        finish()
    }

    fun setupList() {

        val listItems = adapter.items
        listItems.add(CustomerPointSale(getString(R.string.out_coverage_sorry_message, getString(R.string.app_name))))

        areasRv.setupVerticalList(this)
        areasRv.adapter = adapter

        RecyclerItemClickSupport.addTo(areasRv).setOnItemClickListener(object : RecyclerItemClickSupport.ItemClickCallback {
            override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {

                // the first row is the sorry message, not a point of sale
                if (position == 0) {
                    return
                }
                val address = ConsumerAddress()
                // Requires the tapped point of sale to have a non-null location; a null location
                // throws here.
                address.location = ParseGeoPoint(adapter.items[position].location!!.latitude,adapter.items[position].location!!.longitude)

                // With Cart.deliveryAddress now set, onBackPressed goes to the main activity rather
                // than the marketplace.
                Cart.deliveryAddress = address

                onBackPressed()

            }

        })
    }
}
