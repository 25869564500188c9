/*
 * Shows a map centred on the lat/lng from the intent and lets the user pan to a new position. The
 * camera listener keeps lat and lng on the camera target and sets cameraMoved. Saving copies them
 * into EditAddressActivity's static latitude and longitude only if the camera moved, then goes
 * back either way.
 */
package com.belretra.activity

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.Toolbar
import android.widget.Button
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.inoutdelivery.superpet.R

class LocalizationMapActivity : FragmentActivity(), OnMapReadyCallback {
    val toolbar : Toolbar by lazy { findViewById(R.id.toolbar) as Toolbar }
    val buttonSave : Button by lazy { findViewById(R.id.save_position) as Button }

    var lat : Double = 0.0
    var lng : Double = 0.0
    /**
     * Stays false until the map reports a camera change, so saving without panning leaves
     * EditAddressActivity's values untouched.
     */
    var cameraMoved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_localization_map)
        val mapFragment = (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
        mapFragment.getMapAsync(this)
        lat = intent.extras.getDouble("lat")
        lng = intent.extras.getDouble("lng")

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text_color))
        toolbar.setNavigationOnClickListener({
            onBackPressed()
        })

        buttonSave.setOnClickListener {
            if(cameraMoved){
                EditAddressActivity.latitude = lat
                EditAddressActivity.longitude = lng
            }
            onBackPressed()
        }
    }

    override fun onMapReady(map: GoogleMap?) {
        val latlng = LatLng(lat, lng)
        // Bounds built from one point have that point as their centre, so the camera lands on the
        // intent coordinates at zoom 17.
        val bounds = LatLngBounds(latlng, latlng)
        map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.center, 17f))
        map.setOnCameraChangeListener({
            cameraMoved = true
            lat = map.getCameraPosition().target.latitude
            lng = map.getCameraPosition().target.longitude
        })
    }

}
