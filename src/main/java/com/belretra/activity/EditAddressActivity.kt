/*
 * Lets the user complete a delivery address from typed parts and a map location, then saves it as
 * a ConsumerAddress. The screen starts from coordinates and address text passed in the intent.
 * Edits to the number and city fields, or a pick from the street type list, rebuild a query,
 * geocode it and redraw a static map picture at the result. The companion latitude and longitude
 * carry that location between geocoding, the map picture and saving. Saving checks the form and,
 * when opened from the cart, first checks coverage at the location; it then stores the address in
 * the background, sets it on the cart and finishes with RESULT_OK.
 */
package com.belretra.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.belretra.BelretraApp
import com.belretra.adapter.TextItemAdapter
import com.belretra.analytics.Analytics
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.imageloader.ImageLoaderManager
import com.belretra.model.parse.ConsumerAddress
import com.belretra.view.hideView
import com.belretra.view.showView
import com.google.android.gms.maps.model.LatLng
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint
import com.rey.material.widget.ProgressView

class EditAddressActivity : BaseActivity() {

    val addressTextView: TextView by lazy {  findViewById<TextView>(R.id.address) }
    val detail: TextView by lazy { findViewById<TextView>(R.id.detail) }
    val contentMap: View by lazy { findViewById<View>(R.id.content_map) }
    val saveButton: View? by lazy { findViewById<View>(R.id.save) }
    /**
     * A missing extra reads as false, so the save button then skips the coverage check.
     */
    val fromCart: Boolean by lazy { intent.extras.getBoolean("fromCart") }
    val city: String by lazy { intent.extras.getString(cityKey) }
    val country: String by lazy { intent.extras.getString(countryKey) }
    val countryCode: String by lazy { intent.extras.getString(countryCodeKey) }
    val address: String by lazy { intent.extras.getString(addressKey) }
    /**
     * One object per screen, filled and saved by saveAddress; a retry after a failed save writes
     * into this same instance again.
     */
    val newAddress: ConsumerAddress = ConsumerAddress()
    val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    val addressCity: EditText by lazy {  findViewById<EditText>(R.id.address_city) }

    val addressStreet: TextView by lazy { findViewById<TextView>(R.id.street) }
    val addressNumberStreet: TextView by lazy { findViewById<TextView>(R.id.number_street) }
    val addressNumberPrint: TextView by lazy { findViewById<TextView>(R.id.number_sprint) }
    val addressNumberPlace: TextView by lazy { findViewById<TextView>(R.id.number_place) }

    val map: ImageView by lazy { findViewById<ImageView>(R.id.map_address) }
    /**
     * The display form of the address, built only by geocodeAddress; saveAddress refuses to save
     * while it is still empty, so at least one geocode must have run first.
     */
    private var selectedAddress: String = ""
    private val geocodeHandler = Handler()

    companion object {
        var latitude: Double = 0.0
        /**
         * Shared by every instance and kept for the life of the process; onCreate sets both from
         * the "lat"/"lng" extras, showMapLocation rewrites them, and saveAddress reads them as the
         * address location.
         */
        var longitude: Double = 0.0

        val cityKey = "city"
        val countryKey = "country"
        val countryCodeKey = "countryCode"
        val postalCodeKey: String = "postalCode"
        val addressKey = "address"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_address)
        // The current companion value is the default, so a missing extra keeps the coordinates
        // left by an earlier screen rather than resetting them to zero.
        latitude = intent.getDoubleExtra("lat", latitude)
        longitude = intent.getDoubleExtra("lng", longitude)
        (loading?.findViewById<View>(R.id.progress_view) as ProgressView).start()
        hideView(contentMap)
        hideView(map)
        // With the flag set, the header joins the passed address with city and country when
        // present, e.g. address "Calle 1", city "Cali" and an empty country give "Calle 1, Cali".
        if (resources.getBoolean(R.bool.use_geocoded_address)) {
            var temp = address
            if (!city.isNullOrEmpty()) temp += ", $city"
            if (!country.isNullOrEmpty()) temp += ", $country"
            addressTextView.text = temp
        }

        saveButton?.setOnClickListener { _ ->
            if (fromCart) {
                // Opened from the cart, saving waits for a coverage check at the current companion
                // coordinates.
                CloudApi.isInsideCoverage(latitude, longitude) { result ->
                    hideView(loading)
                    // A null result counts as outside coverage.
                    if (result ?: false) {
                        saveAddress()
                    } else {
                        // The dialog still lets the user either save anyway or leave the screen.
                        showOutOfCoverageDialog()
                    }
                }
            } else {
                saveAddress()
            }
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text_color))
        toolbar.setNavigationOnClickListener { _ -> onBackPressed() }
        Analytics.trackEvent(Analytics.EventNames.completeAddressScreen, HashMap<String, String>())
        initCityField()
        addTextWatchers()
        // Opens the map screen at the current coordinates with startActivity, so no result comes
        // back here; onStart redraws from the companion values on return.
        map.setOnClickListener { _ ->
            val intent = Intent(this, LocalizationMapActivity::class.java)
            intent.putExtra("lat", latitude)
            intent.putExtra("lng", longitude)
            startActivity(intent)
        }
    }

    override fun onStart() {
        // Runs on every start, including the return from the map screen, and draws the picture for
        // whatever the companion coordinates hold at that moment; the map view itself stays hidden
        // until a geocode reply shows it.
        showMapLocation(LatLng(latitude, longitude))
        super.onStart()
    }

    fun initCityField() {
        // initCityField runs before addTextWatchers in onCreate, so filling the city from the
        // extras schedules no geocode.
        addressCity.setText(city)

        addressStreet.setOnClickListener {
            showStreetTypePicker()
        }
    }

    fun showStreetTypePicker () {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_list)

        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<View>(R.id.bg_content).setOnClickListener { dialog.dismiss() }

        val list = ArrayList<String>()
        list.add("Calle")
        list.add("Carrera")
        list.add("Avenida")
        list.add("Avenida Carrera")
        list.add("Avenida Calle")
        list.add("Circular")
        list.add("Diagonal")
        list.add("Manzana")
        list.add("Transver")
        list.add("V\u00eda")
        val listView = dialog.findViewById<ListView>(R.id.list_item) as ListView
        listView.adapter = TextItemAdapter(this, list)
        // The chosen label is read from the tapped row view's tag, not from the list by position;
        // picking geocodes at once, without the 400 ms delay, if the other fields are filled.
        listView.setOnItemClickListener { parent, view, position, id ->
            addressStreet.text = view.tag as String
            dialog.dismiss()
            if (isFormComplete()) {
                geocodeAddress()
            }
        }
        dialog.show()
    }

    fun addTextWatchers() {
        addressNumberStreet.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                geocodeHandler.removeCallbacksAndMessages(null)
                // geocodeHandler is bound to the main thread's looper, so geocodeAddress runs on
                // the UI thread 400 ms after the last change; each change cancels the run still
                // waiting from the one before.
                geocodeHandler.postDelayed({
                    if (isFormComplete()) {
                        geocodeAddress()
                    }
                }, 400L)
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        // Same debounce as the first watcher; because removeCallbacksAndMessages(null) clears
        // every pending run on the shared handler, typing in any of the four fields also cancels a
        // run scheduled by another field.
        addressNumberPrint.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                geocodeHandler.removeCallbacksAndMessages(null)
                geocodeHandler.postDelayed({
                    if (isFormComplete()) {
                        geocodeAddress()
                    }
                }, 400L)
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        addressNumberPlace.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                geocodeHandler.removeCallbacksAndMessages(null)
                geocodeHandler.postDelayed({
                    if (isFormComplete()) {
                        geocodeAddress()
                    }
                }, 400L)
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        addressCity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                geocodeHandler.removeCallbacksAndMessages(null)
                geocodeHandler.postDelayed({
                    if (isFormComplete()) {
                        geocodeAddress()
                    }
                }, 400L)
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * The street type label is not checked, only the three number fields and the city.
     */
    fun isFormComplete() : Boolean {
        return addressNumberStreet.length() > 0 && addressNumberPrint.length() > 0 &&
                addressNumberPlace.length() > 0 && addressCity.length() > 0
    }

    fun geocodeAddress() {
        // With street "Calle", numbers "10", "5" and "20", the query is "Calle+10+5-20" and
        // selectedAddress is "Calle 10 #5-20, " followed by the city field and the country extra.
        var query = addressStreet.text.toString() + "+" +
                addressNumberStreet.text.toString() + "+" +
                addressNumberPrint.text.toString() + "-" +
                addressNumberPlace.text.toString()
        selectedAddress = addressStreet.text.toString() + " " +
                addressNumberStreet.text.toString() + " #" +
                addressNumberPrint.text.toString() + "-" +
                addressNumberPlace.text.toString() + ", " +
                addressCity.text.toString() + ", " +
                country

        // Removes every space, including those inside multiword street types, so "Avenida Carrera"
        // becomes "AvenidaCarrera" in the query.
        query = query.replace(" ", "")
        geocodeAddress(query, addressCity.text.toString(), country) { _, jsonObject ->
            showView(map)
            showView(contentMap)
            if (jsonObject != null) {
                val location = LatLng(jsonObject.getString("lat").toDouble(), jsonObject.getString("lng").toDouble())
                showMapLocation(location)
            }
        }
    }

    fun showMapLocation(location: LatLng) {
        val width = getScreenWidth()
        val density = resources.displayMetrics.density
        // getDimension returns pixels, the view's height; dividing by density gives the dp value
        // for the map picture: a 200dp dimension at density 2.0 is 400 px, so the picture is 200.
        val height = resources.getDimension(R.dimen.size_height_map).toInt()
        // The view width is the screen width in pixels, and the same unscaled number is the
        // picture width in the URL, while the height in the URL is the dp value.
        map.layoutParams.width = width
        map.layoutParams.height = height
        latitude = location.latitude
        longitude = location.longitude

        // The size text comes from the dimens_format resource filled with width and dp height; the
        // zoom is passed as the string "17".
        val mapUrl = buildStaticMapUrl("", latitude, longitude, resources.getString(R.string.dimens_format, width.toString(), (height / density).toInt().toString()), "17").toString()

        ImageLoaderManager.displayImage(mapUrl, map, ImageLoaderManager.createDisplayImageOptions()!!)
    }

    fun saveAddress() {
        if (isFormComplete()) {
            newAddress.address = selectedAddress
            newAddress.description = detail.text.toString()
            newAddress.name = ""
            newAddress.city = addressCity.text.toString()
            newAddress.country = country
            newAddress.countryCode = countryCode
            newAddress.postalCode = ""

            // Needs a geocoded address and a non-empty detail text; otherwise only
            // address_name_error is shown and nothing is stored.
            if (!newAddress.address.isNullOrEmpty() && !newAddress.description.isNullOrEmpty()) {
                showView(loading)
                // If no user data comes back, consumer is left unset and the save still goes
                // ahead.
                BelretraApp.instance!!.fetchUserData { data ->
                    if (data != null) {
                        newAddress.consumer = data
                    }

                    // The location is the companion pair, set by the last geocode result or,
                    // failing that, by the intent extras.
                    newAddress.location = ParseGeoPoint(latitude, longitude)
                    newAddress.saveInBackground { error ->
                        hideView(loading)
                        if (error == null) {
                            // Only on a successful save is the address set on the cart, tracked
                            // and the screen closed with RESULT_OK; on failure the screen stays
                            // open for another try.
                            Cart.setDeliveryAddress(newAddress)
                            Analytics.trackEvent(Analytics.EventNames.addressSaved, newAddress.toMap())
                            setResult(AppCompatActivity.RESULT_OK)
                            finish()
                        } else {
                            Toast.makeText(this, R.string.address_save_error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.address_name_error, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, R.string.complete_your_address, Toast.LENGTH_SHORT).show()
        }
    }

    fun showOutOfCoverageDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.out_coverage_title))
        builder.setMessage(R.string.save_address_error)
        // Saving from here calls saveAddress directly, so the coverage check is not repeated.
        builder.setPositiveButton(R.string.save) { dialog, i ->
            dialog.dismiss()
            saveAddress()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, i ->
            dialog.dismiss()
            // Cancel closes the screen without a result set here, so no address is stored or set
            // on the cart.
            finish()
        }
        builder.show()
    }
}
