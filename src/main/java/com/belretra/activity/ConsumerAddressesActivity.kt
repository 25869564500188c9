/*
 * Lists the consumer's saved addresses, lets one be picked as the cart's delivery address, or
 * starts a new one. Each onResume refetches the list through CloudApi and binds an AddressAdapter
 * over the addresses field, which the item click handler indexes by position. Adding first reuses
 * the device address stored in Cart, else requests the current location and reverse-geocodes it.
 * Both paths end in openEditAddress with the fromCart flag read in onCreate.
 */
package com.belretra.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.belretra.adapter.AddressAdapter
import com.belretra.analytics.Analytics
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.filterWithAddress
import com.belretra.view.hideView
import com.belretra.view.showView
import com.inoutdelivery.superpet.R

class ConsumerAddressesActivity : BaseActivity(){
    val add : View? by lazy { findViewById(R.id.add) }
    val addressesRv : ListView by lazy { findViewById(R.id.addressesRv) as ListView }
    val toolbar : Toolbar by lazy { findViewById(R.id.toolbar) as Toolbar }
    val notFound : TextView by lazy { findViewById(R.id.address_not_found) as TextView }

    /**
     * Read from the launching intent in onCreate, defaulting to true when the extra is absent, and
     * passed on to openEditAddress.
     */
    var fromCart : Boolean? = false
        private set
    /**
     * Replaced on each successful load; the click listener reads this field by position, so it
     * must stay the same list the adapter shows.
     */
    var addresses : ArrayList<ConsumerAddress> = ArrayList<ConsumerAddress>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consumer_address)
        fromCart = intent.getBooleanExtra("fromCart", true)
        add?.setOnClickListener { onAddClicked() }
        toolbar.setTitle(R.string.address_question)
        toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text_color))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        Analytics.trackEvent(Analytics.EventNames.consumerAddressesScreen)
        // Fetching here rather than in onCreate means the list is refreshed every time the screen
        // comes back to the foreground.
        loadAddresses()
    }

    fun loadAddresses(){
        loading.showView()
        CloudApi.getConsumerAddresses({ consumerRecords, parseException ->
            loading.hideView()
            // On a failed lookup the error is shown and the count is 0, but the previous list is
            // kept, so the not-found label still follows the old list.
            val count = if (consumerRecords != null) {
                // The amount tracked below is the size of this filtered list, not of
                // consumerRecords.
                addresses = filterWithAddress(consumerRecords)
                addresses.count().let {
                    // A fresh adapter is built on each load instead of updating the previous one.
                    val adapter = AddressAdapter(this, addresses)
                    addressesRv.adapter = adapter
                    // Tapping an address makes it the cart address, logs its coordinates and
                    // leaves the screen.
                    addressesRv.setOnItemClickListener { parent, view, position, id ->
                        Cart.deliveryAddress = addresses[position]
                        // A null location gives the text "null,null"; the !! relies on
                        // deliveryAddress having just been assigned above.
                        val latlng = "${Cart.deliveryAddress!!.location?.latitude},${Cart.deliveryAddress!!.location?.longitude}"
                        Analytics.trackEvent(Analytics.EventNames.addressSelected,
                                                                   mapOf(Pair(Analytics.PropertyNames.latLng, latlng)))
                        onBackPressed()
                    }
                    it
                }
            } else {
                if (parseException != null) Toast.makeText(this, parseException.message, Toast.LENGTH_SHORT).show()
                0
            }
            if (addresses.count() == 0) notFound.showView() else notFound.hideView()
            Analytics.trackEvent(Analytics.EventNames.consumerAddressesLoaded,
                                                  mapOf(Pair(Analytics.PropertyNames.amount, count)))
        })
    }

    /**
     * Loading is shown here and again in requestLocationForNewAddress; on the reuse path it is
     * hidden before returning.
     */
    fun onAddClicked(){
        loading.showView()
        val deviceAddress = Cart.deviceAddress
        val address = deviceAddress?.resolvedAddress
        val location = deviceAddress?.deviceLocation
        // A stored device address is reused only if it has both a resolved address and a device
        // location; otherwise a fresh location is requested.
        if (deviceAddress != null && address != null && location != null){
            openEditAddress(address = address,
                    location = location, fromCart = this.fromCart)
            loading.hideView()
            return
        }
        requestLocationForNewAddress()
    }

    fun requestLocationForNewAddress(){
        loading.showView()
        // Loading is hidden only inside the reverse-geocode callback, just before the editor is
        // opened.
        requestCurrentLocation({ location ->
            reverseGeocode(location, { address, deviceLocation ->
                loading.hideView()
                openEditAddress(address, deviceLocation, fromCart)
            })
        })
    }
}
