/*
 * Runs the startup screen: it tracks the app load and initializes the image loader, then
 * onLoadingShown shows the loading view and starts a chain that gets the current location,
 * reverse-geocodes it and hands both to onLocationResolved. That method stores the device address
 * in Cart, then loads either the marketplace or the nearby-products catalog, depending on a
 * resource flag. Permission answers re-enter the same chain. isStopped, set in onStop, discards
 * locations that arrive late, and onStart runs the chain again when the screen returns.
 */
package com.belretra.activity

import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.util.Log
import com.belretra.BelretraApp
import com.belretra.analytics.Analytics
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.cart.ServiceException
import com.belretra.imageloader.ImageLoaderManager
import com.belretra.model.parse.Category
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.Customer
import com.belretra.model.parse.CustomerType
import com.belretra.view.hideView
import com.belretra.view.logPermissionDenied
import com.belretra.view.showGpsDialog
import com.belretra.view.showView
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint

class SplashActivity : BaseActivity() {

    /**
     * Read from a resource on first use; it decides which catalog onLocationResolved loads.
     */
    val isMarketPlace : Boolean by lazy {
        resources.getBoolean(R.bool.is_market_place)
    }

    // Indica si esta activity esta stoped.
    var isStopped: Boolean = false
        /**
         * Set in onStop, so a location that resolves while the screen is stopped is dropped;
         * onStart clears it and asks for the location again.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Track app loaded
        Analytics.trackEvent(Analytics.EventNames.appLoaded)

        ImageLoaderManager.init(this)    }


    override fun onStart() {
        super.onStart()
        // Back from the location settings that the GPS dialog opened, or from any other stop
        if (isStopped) {
            isStopped = false
            onLoadingShown()
        }
    }


    override fun onStop() {
        super.onStop()
        // Hidden here so that the restart in onStart shows it again.
        loading.hideView()
        isStopped = true
    }


    override fun onLoadingShown() {
        loading.showView()
        // The chain starts here only when requestAccountsPermission returns true; otherwise it
        // starts from onRequestPermissionsResult.
        if (requestAccountsPermission()) {
            requestCurrentLocation { location ->
                reverseGeocode(location) { address, location ->
                    if (!isStopped)
                        onLocationResolved(location, address)
                }
            }
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == locationPermissionRequestCode) {
            // An empty grantResults array counts as a denial, which shows the GPS dialog and
            // requests no location.
            if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                requestCurrentLocation { location ->
                    reverseGeocode(location) { address, location ->
                        Log.i("getReverseUserLocation", " $isStopped")
                        if (!isStopped)
                            onLocationResolved(location, address)
                    }
                }
            } else {
                showGpsDialog(this)
            }
        } else if (requestCode == accountsPermissionRequestCode) {
            // A denied accounts permission is only logged; the location chain runs in either case.
            if(!(grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED)) {
                logPermissionDenied(this)
            }
            requestCurrentLocation { location ->
                reverseGeocode(location) { address, location ->
                    if (!isStopped)
                        onLocationResolved(location, address)
                }
            }
        }
    }

    /**
     * Wraps the raw Location, its geocoded Address and a ParseGeoPoint with the same coordinates,
     * and replaces Cart.deviceAddress on every call.
     */
    fun saveUserLocation(location: Location, address: Address) {
        val consumerAddress = ConsumerAddress()
        consumerAddress.deviceLocation = location
        consumerAddress.resolvedAddress = address
        consumerAddress.location = ParseGeoPoint(location.latitude, location.longitude)
        Cart.deviceAddress = consumerAddress
    }


    fun onLocationResolved(location: Location, address: Address) {
        saveUserLocation(location, address)

        // Detecting market place or product business
        if (isMarketPlace) {
            loadCatalog(location)
        } else {
            loadNearbyStores(location)
        }
    }

    private fun loadNearbyStores(location: Location) {

        val latitude = location.latitude
        val longitude = location.longitude

        // Categories are published only when non-null and any error is logged, but the main screen
        // opens and the splash finishes in every case, so a failed load goes on with whatever
        // categories the app already holds.
        val onCategoriesLoaded = fun (categories: ArrayList<Category>?, e: ServiceException?) {
            if (categories != null) {
                BelretraApp.getInstance()!!.categories = categories
            }

            if (e != null) {
                BelretraApp.getInstance()!!.logException(e)
            }
            openMainActivity(this)
            finish()
        }

        CloudApi.getNearbyProducts(latitude, longitude, onCategoriesLoaded)
    }

    fun loadCatalog(location: Location) {
        val latitude = location.latitude
        val longitude = location.longitude

        val onMarketPlaceLoaded = fun (businessList: ArrayList<Customer>?, customerTypes: ArrayList<CustomerType>?, marketPlace: Customer?, e: Exception?) {
            if (e == null) {
                // Both lists must be non-null to publish; marketPlace is stored even when null.
                if(businessList != null && customerTypes != null) {
                    BelretraApp.getInstance()!!.businessList = businessList;
                    BelretraApp.getInstance()!!.customerTypes = customerTypes;
                    BelretraApp.getInstance()!!.business = marketPlace
                    openMarketPlace(this)
                } else {
                    var message = ""
                    // If both are null, the message reads "Customers, CustomerTypes were null in
                    // Parse Cloud response."; if only customerTypes is null, it reads
                    // "CustomerTypes were null in Parse Cloud response."
                    if (businessList == null) message += "Customers, "
                    if (customerTypes == null) message += "CustomerTypes"
                    message += " were null in Parse Cloud response."

                    val error = IllegalStateException(message)
                    BelretraApp.getInstance()!!.logException(error)
                }
            } else {
                BelretraApp.getInstance()!!.logException(e)
                Log.e("error_load_marketPlace",e.toString())
            }
            // Runs in every branch, so on any error the splash closes without opening the
            // marketplace.
            finish()
        }

        CloudApi.loadMarketPlace(latitude, longitude, onMarketPlaceLoaded)
    }

}
