/*
 * Tests the saved-address screens under Robolectric. Helpers log in the demo user, place the
 * device with giveLocation, and open ConsumerAddressesActivity, whose add button leads to
 * EditAddressActivity. Tests type address parts, wait for the geocoded map preview, and check the
 * results in the global Cart state, toasts, dialogs and blocking Parse queries. The map test also
 * reads the coordinates that EditAddressActivity keeps in static fields, which the map picker
 * overwrites. Addresses created by a test carry a time-based suffix and are deleted at its end.
 */
package com.belretra

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import com.belretra.activity.ConsumerAddressesActivity
import com.belretra.activity.EditAddressActivity
import com.belretra.activity.LocalizationMapActivity
import com.belretra.cart.Cart
import com.belretra.model.parse.Consumer
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.CustomerPointSale
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The saved addresses (list, choose, delete), adding one on the edit screen, and the map pick. */
class AddressTest : AppTest() {

    private fun logIn(): Consumer {
        logInDemo()
        var consumer: Consumer? = null
        // Waits for fetchUserData's callback to deliver the consumer.
        app.fetchUserData { consumer = it }
        idleUntil("the consumer") { consumer != null }
        return consumer!!
    }

    /** The addresses screen (without [fromCart] as the cart's default), its "add" from a fresh fix, and the edit screen. */
    private fun openEditAddress(fromCart: Boolean?, store: CustomerPointSale? = null): EditAddressActivity {
        // Cart is global, so the store and device address are reset to keep earlier tests' values
        // out.
        Cart.store = store
        Cart.deviceAddress = null
        val intent = Intent(app, ConsumerAddressesActivity::class.java)
        // A null fromCart leaves the extra out entirely.
        fromCart?.let { intent.putExtra("fromCart", it) }
        val list = Robolectric.buildActivity(ConsumerAddressesActivity::class.java, intent).setup().get()
        list.add!!.performClick()
        // Waits until the add click has started an activity, which follow then opens.
        idleUntil("the edit screen") { shadowOf(list).peekNextStartedActivity() != null }
        return follow(list, EditAddressActivity::class.java)
    }

    private fun EditAddressActivity.fill(number: String, sprint: String, place: String, detailText: String) {
        addressNumberStreet.text = number
        addressNumberPrint.text = sprint
        addressNumberPlace.text = place
        detail.text = detailText
        // Only a non-empty street number triggers the preview wait; the refused-save test passes
        // an empty one.
        if (number.isNotEmpty()) idleUntil("the geocoded preview") { map.visibility == View.VISIBLE }
    }

    @Test
    fun listChooseAndDeleteAddresses() {
        val consumer = logIn()
        // A throwaway address made unique by the current time, saved synchronously so the screen's
        // query finds it.
        val doomed = ConsumerAddress().apply {
            address = "Calle 1 #1-${System.currentTimeMillis()}, Bogotá, Colombia"; description = "Borrar"
            this.consumer = consumer; location = ParseGeoPoint(4.63, -74.07)
        }
        doomed.save()
        val screen = Robolectric.buildActivity(ConsumerAddressesActivity::class.java).setup().get()
        idleUntil("the addresses") { screen.addresses.any { it.objectId == doomed.objectId } }
        // addrCasa already exists for the demo user.
        assertTrue(screen.addresses.any { it.objectId == "addrCasa" && it.address == "Calle 45 #13-20, Bogotá, Colombia" })

        val list: ListView = screen.addressesRv
        // Builds a fresh row for the throwaway address and clicks its bottom_wrapper directly,
        // without a swipe.
        list.adapter.getView(screen.addresses.indexOfFirst { it.objectId == doomed.objectId }, null, list)
                .findViewById<View>(R.id.bottom_wrapper).performClick()
        assertFalse(screen.addresses.any { it.objectId == doomed.objectId })
        // The delete must also reach the backend.
        assertEquals(0, ParseQuery.getQuery(ConsumerAddress::class.java).whereEqualTo("objectId", doomed.objectId).count())

        val position = screen.addresses.indexOfFirst { it.objectId == "addrCasa" }
        // Choosing a row sets the cart's delivery address and closes the screen.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        assertEquals("addrCasa", Cart.deliveryAddress!!.objectId)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun addAnAddressAtTheDevicePointAfterARefusedIncompleteOne() {
        val consumer = logIn()
        giveLocation(4.6486, -74.0628, "Carrera 13 #59-20")
        val edit = openEditAddress(false)
        assertEquals("Bogotá", edit.addressCity.text.toString())
        edit.addressStreet.text = "Diagonal"
        // An empty street number must be refused; the place number % 100000 gives a varying value
        // of at most five digits.
        edit.fill("", "3", "${System.currentTimeMillis() % 100000}", "Casa de prueba")
        edit.saveButton!!.performClick()
        assertEquals(edit.getString(R.string.complete_your_address), ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)

        edit.addressNumberStreet.text = "97"
        idleUntil("the geocoded preview") { edit.map.visibility == View.VISIBLE }
        edit.saveButton!!.performClick()
        idleUntil("the save") { edit.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // Read back by the id the cart now holds.
        val saved = ParseQuery.getQuery(ConsumerAddress::class.java).get(Cart.deliveryAddress!!.objectId)
        assertEquals(consumer.objectId, saved.consumer!!.objectId)
        assertEquals(4.6486, saved.location!!.latitude, 1e-6)
        assertEquals(-74.0628, saved.location!!.longitude, 1e-6)
        assertTrue(saved.address!!.startsWith("Diagonal 97 #3-"))
        // Deleted so the address does not remain after the run.
        saved.delete()
    }

    @Test
    fun fromTheCartAPointOutOfCoverageGetsTheDialog() {
        giveLocation(4.755, -74.09, "Calle 200 #1-1")
        // Opened without the fromCart extra and with psChapinero as the cart store, so the point
        // is checked against that store's coverage.
        val edit = openEditAddress(null, ParseQuery.getQuery(CustomerPointSale::class.java).get("psChapinero"))
        edit.addressStreet.text = "Calle"
        edit.fill("200", "7", "77", "Casa")
        edit.saveButton!!.performClick()
        idleUntil("the out-of-coverage dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(edit.getString(R.string.out_coverage_title)))
        assertFalse(edit.isFinishing)
    }

    @Test
    fun typedAddressIsPreviewedAndTheMapReturnsAMovedPoint() {
        giveLocation(4.70, -74.03, "Calle 125 #7-10")
        val edit = openEditAddress(false)
        edit.addressStreet.performClick()
        // The street field opens a picker of street types; its first entry gives Calle.
        val types = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_item)
        types.performItemClick(types.adapter.getView(0, null, types), 0, 0)
        assertEquals("Calle", edit.addressStreet.text.toString())
        edit.fill("119", "#6", "24", "Tienda")
        // The preview moved the static latitude from the device fix 4.70 to the typed address's
        // point.
        assertEquals(4.6951, EditAddressActivity.latitude, 1e-6)

        edit.map.performClick()
        val picker = follow(edit, LocalizationMapActivity::class.java)
        val mapFragment = picker.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The picker's camera must start at the previewed point before being moved.
        mapFragment.getMapAsync { map ->
            assertEquals(4.6951, map.cameraPosition.target.latitude, 1e-6)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(4.64, -74.06), 17f))
        }
        idleUntil("the camera move") { picker.cameraMoved }
        picker.buttonSave.performClick()
        assertTrue(picker.isFinishing)
        // Saving in the picker writes the moved camera target back into the static coordinates.
        assertEquals(4.64, EditAddressActivity.latitude, 1e-9)
        assertEquals(-74.06, EditAddressActivity.longitude, 1e-9)
    }
}
