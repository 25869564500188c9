/*
 * Drives two coverage screens through Robolectric. An address with no store in reach is set as the
 * cart's device address, so MainActivity finishes and hands over to the out-of-coverage screen;
 * tapping an area there sets the delivery address and returns to MainActivity. A store chosen by
 * location then opens the closed-store screen with its weekly hours. Both tests share the static
 * Cart, so each test first sets the fields it relies on.
 */
package com.belretra

import android.location.Address
import android.view.View
import com.belretra.activity.MainActivity
import com.belretra.activity.OutOfCoverageActivity
import com.belretra.activity.PointSaleClosedActivity
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.model.parse.ConsumerAddress
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** An address outside every coverage leads to the served areas; a closed store shows its hours. */
class CoverageTest : AppTest() {

    @Test
    fun outOfCoverageListsTheServedAreasAndATapChoosesOne() {
        // Clearing the store and delivery address leaves the device address as the only location
        // MainActivity can start from.
        Cart.store = null
        Cart.deliveryAddress = null
        Cart.deviceAddress = ConsumerAddress().apply {
            location = ParseGeoPoint(4.755, -74.09)
            resolvedAddress = Address(Locale("es", "CO")).apply { setAddressLine(0, "Carrera 104 #148-30, Bogotá, Colombia") }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity finishing is the sign that it has handed over to the out-of-coverage
        // screen.
        idleUntil("the out-of-coverage screen") { main.isFinishing }
        val screen = follow(main, OutOfCoverageActivity::class.java)
        // the device's geocoder gave one address line
        assertEquals("Carrera 104 #148-30, ", screen.toolbarTitle.text.toString())
        // The adapter's first item is not an area, so the wait needs more than one item and the
        // comparison below drops it.
        idleUntil("the areas") { screen.adapter.items.size > 1 }
        assertEquals(listOf("Acuario Azul Centro", "Mundo Mascota Chapinero", "Mundo Mascota Usaquén", "Patitas Teusaquillo"),
                screen.adapter.items.drop(1).map { it.name })
        assertTrue(texts(screen).contains("Acuario Azul Centro"))

        // Adapter position 2 is the second area after that leading item; its location becomes the
        // delivery address checked below, to within 1e-6 degrees.
        screen.areasRv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(4.6486, Cart.deliveryAddress!!.location!!.latitude, 1e-6)
        assertEquals(-74.0628, Cart.deliveryAddress!!.location!!.longitude, 1e-6)
        assertTrue(screen.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun closedStoreListsItsHoursByWeekday() {
        chooseStore("mundomascota")
        var loaded = false
        // The lookup at these coordinates sets Cart.store; the flag only marks that the callback
        // has run.
        CloudApi.getNearbyProducts(4.70, -74.03) { _, _ -> loaded = true }
        idleUntil("the store") { loaded }
        assertEquals("psUsaquen", Cart.store!!.objectId)

        val screen = Robolectric.buildActivity(PointSaleClosedActivity::class.java).setup().get()
        val shown = texts(screen)
        // The list of shown texts is the failure message, so a miss prints everything on the
        // screen.
        assertTrue(shown.toString(), shown.containsAll(listOf("Lunes - Martes - Miércoles - Jueves - Viernes", "08:00 - 20:00", "Sábado", "09:00 - 14:00")))
        screen.findViewById<View>(R.id.see_menu).performClick()
        assertTrue(screen.isFinishing)
    }
}
