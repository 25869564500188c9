package com.belretra

import android.view.View
import android.widget.ListView
import com.belretra.activity.MainActivity
import com.belretra.activity.MarketPlaceActivity
import com.belretra.activity.TypeServiceActivity
import com.belretra.cart.Cart
import com.inoutdelivery.superpet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J3: delivery or pickup, in the marketplace and, in the single-store build, the pickup point list. */
class TypeServiceTest : AppTest() {

    @Test
    fun chosenTypeReloadsTheMarketplace() {
        giveLocation(4.63, -74.07)
        MarketPlaceActivity.marketPlaceFlag = "false"
        val market = Robolectric.buildActivity(MarketPlaceActivity::class.java).setup().get()
        idleUntil("the service type") { shadowOf(market).peekNextStartedActivity() != null }

        val pickup = follow(market, TypeServiceActivity::class.java)
        pickup.findViewById<View>(R.id.select_pickup).performClick()
        assertTrue(app.preferences.getBoolean(BelretraApp.pickupKey, false))
        val pickupMarket = follow(pickup, MarketPlaceActivity::class.java)
        // Patitas offers no pickup
        idleUntil("the pickup stores") { texts(pickupMarket).containsAll(listOf("Mundo Mascota", "Acuario Azul")) }
        assertFalse(texts(pickupMarket).contains("Patitas Veterinaria"))

        pickupMarket.findViewById<View>(R.id.type_service).performClick()
        val delivery = follow(pickupMarket, TypeServiceActivity::class.java)
        delivery.findViewById<View>(R.id.select_delivery).performClick()
        assertFalse(app.preferences.getBoolean(BelretraApp.pickupKey, true))
        val deliveryMarket = follow(delivery, MarketPlaceActivity::class.java)
        idleUntil("the delivery stores") { texts(deliveryMarket).contains("Patitas Veterinaria") }
    }

    @Test
    @Config(shadows = [ShadowSingleStoreResources::class])
    fun singleStorePickupChoosesThePointOfSale() {
        giveLocation(4.63, -74.07)
        MainActivity.setCategoryId("false")
        val type = Robolectric.buildActivity(TypeServiceActivity::class.java).setup().get()
        type.findViewById<View>(R.id.select_pickup).performClick()
        idleUntil("the pickup points") { type.findViewById<ListView>(R.id.address_list)?.childCount == 3 }
        val points = type.findViewById<ListView>(R.id.address_list)
        assertEquals(listOf("Acuario Azul Centro", "Mundo Mascota Chapinero", "Mundo Mascota Usaquén"),
                texts(points).filter { !it.contains("#") })

        points.performItemClick(points.getChildAt(1), 1, 1)
        assertEquals("psChapinero", Cart.store!!.objectId)
        assertTrue(app.preferences.getBoolean(BelretraApp.pickupKey, false))
        val main = follow(type, MainActivity::class.java)
        idleUntil("the catalogue") { texts(main).contains("Gatos") }
        assertTrue(texts(main).contains(main.getString(R.string.pickup_cost)))
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
