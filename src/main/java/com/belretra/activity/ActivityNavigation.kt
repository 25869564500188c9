/*
 * Gathers the navigation helpers that screens call as extensions on Activity or AppCompatActivity.
 * These cover fragment transactions under one shared back-stack name, activity starts with fixed
 * request codes, location and accounts permission checks, and Google geocoding and static-map URLs
 * built from string resources. Screens started for a result report back through onActivityResult
 * with the codes below, while permission prompts answer through onRequestPermissionsResult.
 * Location flows chain: requestCurrentLocation yields a fix, reverseGeocode turns it into an
 * Address, and openEditAddress hands both to EditAddressActivity. logOut clears user, preference
 * and Cart state, then restarts at the main or marketplace screen.
 */
package com.belretra.activity

import cz.msebera.android.httpclient.Header
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.net.Uri
import android.support.annotation.IdRes
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.belretra.BelretraApp
import com.belretra.analytics.Analytics
import com.belretra.cart.Cart
import com.belretra.clearAll
import com.belretra.getDefaultPreferences
import com.belretra.view.showGpsDialog
import com.inoutdelivery.superpet.R
import com.parse.LogOutCallback
import com.parse.ParseException
import com.parse.ParseUser
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.config.LocationParams
import org.json.JSONObject

/**
 * Every entry pushed by addFragmentToBackStack and addTaggedFragmentToBackStack carries this one
 * name, which lets popBackStack remove them together.
 */
private val backStackTag = "OrderBackStack"
//Navigation requestCodes
val orderRatingRequestCode = 0
val paymentRequestCode = 1
private val editAddressRequestCode = 2
val loginRequestCode = 3

/**
 * Permission request codes are separate from the activity result codes above, so reusing the
 * values 1 and 2 does not clash: they arrive in onRequestPermissionsResult, not onActivityResult.
 */
val locationPermissionRequestCode = 1
val accountsPermissionRequestCode = 2

fun AppCompatActivity.popBackStack() {
    // The inclusive flag pops the topmost entry with this name and the matching entries directly
    // below it, so a run of helper-added fragments closes at once; the pop runs immediately
    // instead of being queued.
    supportFragmentManager.popBackStackImmediate(backStackTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}

fun AppCompatActivity.addFragmentToBackStack(fragment: Fragment, @IdRes containerId: Int, tag: String? = null) {
    // fragment.tag is null until the fragment has been added, so a new fragment passed without an
    // explicit tag ends up untagged and can't be found with findFragmentByTag.
    val fragmentTag = tag ?: fragment.tag
    // The four animations cover enter, exit, pop enter and pop exit, so going back slides the
    // fragment out to the right; add keeps the fragment beneath alive under the new one.
    supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_right).add(containerId, fragment, fragmentTag).
            addToBackStack(backStackTag).commit()
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, @IdRes containerId: Int, tag: String? = null) {
    val fragmentTag = tag ?: fragment.tag
    // No back-stack entry is recorded, so Back doesn't restore the replaced fragment and
    // popBackStack never undoes this change.
    supportFragmentManager.beginTransaction().replace(containerId, fragment, fragmentTag).commit()
}

fun Activity.openOrderRating(orderId: String) {
    val intent = Intent(this, OrderRatingActivity::class.java)
    intent.putExtra(OrderRatingActivity.orderIdKey, orderId)
    this.startActivityForResult(intent, orderRatingRequestCode)
}

/**
 * Works like addFragmentToBackStack but requires a tag and plays no custom animations.
 */
fun AppCompatActivity.addTaggedFragmentToBackStack(fragment: Fragment, containerId: Int, fragmentTag: String) {
    supportFragmentManager.beginTransaction().add(containerId, fragment, fragmentTag).
            addToBackStack(backStackTag).commit()
}

fun Activity.getScreenWidth(): Int {
    val displaymetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displaymetrics)
    return displaymetrics.widthPixels
}

/**
 * The callback runs only when permission is held and location services and a provider are
 * available; otherwise the user sees the GPS dialog or the permission prompt, and the caller must
 * call again after granting.
 */
fun Activity.requestCurrentLocation(callback: (Location) -> Unit) {
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        val locationServicesEnabled = SmartLocation.with(this).location().state().locationServicesEnabled()
        val anyProviderAvailable = SmartLocation.with(this).location().state().isAnyProviderAvailable
        if(locationServicesEnabled && anyProviderAvailable) {
            // oneFix delivers a single location and then stops listening.
            SmartLocation.with(this).location().config(LocationParams.LAZY).oneFix().start { location ->
                callback(location)
            }
        } else {
            showGpsDialog(this)
        }
    } else {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            locationPermissionRequestCode)
    }
}

/**
 * Returns true only when the permission is already held; false means a prompt was just raised, and
 * its answer comes to onRequestPermissionsResult with accountsPermissionRequestCode.
 */
fun Activity.requestAccountsPermission(): Boolean {
    return if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
        true
    }
    else {
        ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.GET_ACCOUNTS),
                accountsPermissionRequestCode)
        false
    }
}


fun Activity.reverseGeocode(location: Location, callback: (Address, Location) -> Unit) {
    SmartLocation.with(this).geocoding().reverse(location) { resolvedLocation, list ->
        if(list.count() > 0) {
            val item = list[0]
            callback(item, resolvedLocation)
        }
    }
}

fun Activity.openEditAddress(address: Address, location: Location, fromCart: Boolean?) {
    val intent = Intent(this, EditAddressActivity::class.java)
    intent.putExtra("lat", location.latitude)
    intent.putExtra("lng", location.longitude)
    intent.putExtra("fromCart", fromCart)
    // The street line goes through stripAddressHashtag, while missing locality, country, country
    // code or postal fields become empty strings so those extras are never null.
    intent.putExtra(EditAddressActivity.addressKey, stripAddressHashtag(address.getAddressLine(0)))
    intent.putExtra(EditAddressActivity.cityKey, address.locality ?: "")
    intent.putExtra(EditAddressActivity.countryKey, address.countryName ?: "")
    intent.putExtra(EditAddressActivity.countryCodeKey, address.countryCode ?: "")
    intent.putExtra(EditAddressActivity.postalCodeKey, address.postalCode ?: "")
    startActivityForResult(intent, editAddressRequestCode)
}

fun openMainActivity(context: Context?) {
    val intent = Intent(context, MainActivity::class.java)
    // CLEAR_TOP finishes any activities stacked above an existing MainActivity, and NEW_TASK lets
    // a non-Activity context start it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context?.startActivity(intent)
}

fun Activity.openPaymentCheckout(comment: String) {
    startActivityForResult(Intent(this, PaymentCheckoutActivity::class.java), paymentRequestCode)
}

fun buildStaticMapUrl(encodedCoverage: String?, latitude: Double, longitude: Double,
                      imageSize: String, zoomSize: String = "14", scale: String = "2") : String? {
    // Returns null when encodedCoverage is null. The inner return leaves the whole function with
    // the built URL.
    return encodedCoverage?.let {
        val resources = BelretraApp.getInstance()!!.resources
        // Center and marker both use the same formatted latitude and longitude, so the pin sits in
        // the middle of the image over the coverage path.
        return Uri.parse(resources.getString(R.string.google_static_url)).buildUpon().
                appendQueryParameter("size", imageSize).
                appendQueryParameter("center", resources.getString(R.string.address_url_format, latitude, longitude)).
                appendQueryParameter("path", resources.getString(R.string.encode_location_url_format, "0", encodedCoverage)).
                appendQueryParameter("zoom", zoomSize).
                appendQueryParameter("markers", resources.getString(R.string.markers_url_format,
                        resources.getString(R.string.address_url_format, latitude, longitude))).
                appendQueryParameter("scale", scale).build().toString()
    }
}

fun geocodeAddress(address: String, city: String, country: String, callback: (String, JSONObject?) -> Unit) {
    val resources = BelretraApp.getInstance()!!.resources
    // Allowing "+" in Uri.encode keeps spaces the caller wrote as plus signs, and the components
    // filter has its "|" and ":" encoded so country and city restrict the search.
    val url = StringBuilder().
            append(resources.getString(R.string.google_geocoding)).
            append("address=")
            .append(Uri.encode(address, "+"))
            .append("&components=")
            .append(Uri.encode("country:$country|locality:$city"))
            .append("&key=")
            .append(resources.getString(R.string.web_key))
    // The callback receives ("", null) when the response holds no results. The query is encoded
    // above ("+" stays the caller's space), so the client sends it as it is.
    AsyncHttpClient().apply { setURLEncodingEnabled(false) }.get(url.toString(), object: JsonHttpResponseHandler() {
        // Only the success path is overridden, so on a network or HTTP failure the callback is not
        // invoked; otherwise the first result's formatted_address and its geometry.location object
        // are passed on.
        override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
            val resultsJson = response.getJSONArray("results")
            if(resultsJson != null && resultsJson.length() > 0) {
                val formatted_address = resultsJson.getJSONObject(0).getString("formatted_address")
                val locationJson = resultsJson.getJSONObject(0).getJSONObject("geometry").getJSONObject("location")
                callback(formatted_address, locationJson)
            } else {
                callback("", null)
            }
        }
    })
}

fun openMarketPlace(context: Context?) {
    val intent = Intent(context, MarketPlaceActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context?.startActivity(intent)
}

// Keeps the address up to the first space after the "#" sign
fun stripAddressHashtag(address: String) : String {
    // For "Calle 5 #10-20 Piso 3" the result is "Calle 5 #10-20". With no space after "#", indexOf
    // returns -1, substring throws, and the catch returns the address unchanged.
    var finalAddress = ""
    try {
        if(address.contains("#")) {
            finalAddress = StringBuilder().append(address.substring(0, address.indexOf("#"))).append(address.substring(address.indexOf("#"), address.indexOf(" ", address.indexOf("#")))).toString()
        } else {
            finalAddress = address
        }
    } catch (ex: Exception) {
        finalAddress = address
    }

    return finalAddress
}


fun Activity.showHelpDialog() {
    // When no store is set, the marketplace's email and phone are used in its
    // place; the dialog is shown only when both resolve to non-null.
    val email = Cart.store?.email ?: Cart.marketPlaceEmail
    val phone = Cart.store?.phone ?: Cart.marketPlacePhone
    if(email != null && phone != null) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.need_help)
        // The negative button opens an email chooser addressed to the resolved email; the positive
        // button opens the dialer with the number filled in, so no call permission is needed
        // because the user places the call.
        builder.setNegativeButton(R.string.email_short, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", email, null))
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)))
            }
        })
        builder.setPositiveButton(R.string.call, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.setData(Uri.parse("tel:$phone"))
                startActivity(intent)
            }
        })
        builder.show()
    }
}

fun Activity.openLogin() {
    startActivityForResult(Intent(this, LoginActivity::class.java), loginRequestCode)
}

fun Activity.logOut() {
    ParseUser.logOutInBackground(object: LogOutCallback {
        // The same cleanup runs whether or not logout failed, since exception is never checked.
        override fun done(exception: ParseException?) {
            BelretraApp.getInstance()!!.clearUserData()
            Analytics.trackEvent(Analytics.EventNames.logout)
            this@logOut.getDefaultPreferences().clearAll()
            // The coupon and its discount were the account's
            Cart.couponCode = null
            Cart.couponDiscount = null
            // Cart contents and the delivery address are cleared too, so the next user starts with
            // an empty cart and no address.
            Cart.clear()
            Cart.setDeliveryAddress(null)
            Analytics.mixpanel.reset()
            // finish runs before the next screen starts; MainActivity is reopened only in
            // non-marketplace builds when logging out from MainActivity, and every other case
            // lands on the marketplace.
            this@logOut.finish()
            if(!BelretraApp.getInstance()!!.resources.getBoolean(R.bool.is_market_place) && (this@logOut is MainActivity)) {
                openMainActivity(this@logOut)
            } else {
                openMarketPlace(this@logOut)
            }
        }
    })
}

fun openOutOfCoverage(context: Context?) {
    val intent = Intent(context, OutOfCoverageActivity::class.java)
    // Uses the same flags as openMainActivity, clearing the stack above an existing
    // OutOfCoverageActivity and allowing a non-Activity context.
    intent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP))
    intent.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK))
    context?.startActivity(intent)
}
