/*
 * Drives TypeServiceActivity, MarketPlaceActivity and MainActivity with Robolectric, reading the
 * pickup choice from preferences under BelretraApp.pickupKey. One test switches the marketplace
 * between pickup and delivery and checks which stores are listed. Another saves a temporary pickup
 * point and its schedule to the backend, deletes them in a finally block, and compares the closed
 * point's screen and refused order with an open point. The single-store tests run with
 * ShadowSingleStoreResources and work on the point list that the pickup button shows.
 */
package com.belretra

import android.view.View
import android.widget.ListView
import com.belretra.activity.MainActivity
import com.belretra.activity.MarketPlaceActivity
import com.belretra.activity.PaymentCheckoutActivity
import com.belretra.activity.PointSaleClosedActivity
import com.belretra.activity.TypeServiceActivity
import com.belretra.activity.openPaymentCheckout
import com.belretra.cart.Cart
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.CustomerPointSale
import com.belretra.model.parse.CustomerPointSaleSchedule
import com.belretra.model.parse.OrderItem
import com.belretra.model.parse.PaymentMethod
import com.belretra.model.parse.Product
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Delivery or pickup, in the marketplace and, in the single-store build, the pickup point list. */
class TypeServiceTest : AppTest() {

    @Test
    fun chosenTypeReloadsTheMarketplace() {
        giveLocation(4.63, -74.07)
        MarketPlaceActivity.marketPlaceFlag = "false"
        val market = Robolectric.buildActivity(MarketPlaceActivity::class.java).setup().get()
        // With marketPlaceFlag set to "false", the marketplace starts the service-type screen by
        // itself.
        idleUntil("the service type") { shadowOf(market).peekNextStartedActivity() != null }

        val pickup = follow(market, TypeServiceActivity::class.java)
        pickup.findViewById<View>(R.id.select_pickup).performClick()
        // Tapping pickup writes true under pickupKey before the marketplace opens again.
        assertTrue(app.preferences.getBoolean(BelretraApp.pickupKey, false))
        val pickupMarket = follow(pickup, MarketPlaceActivity::class.java)
        // Patitas offers no pickup
        idleUntil("the pickup stores") { texts(pickupMarket).containsAll(listOf("Mundo Mascota", "Acuario Azul")) }
        // This is checked only after the wait, because the wait proves the pickup stores have
        // arrived.
        assertFalse(texts(pickupMarket).contains("Patitas Veterinaria"))

        pickupMarket.findViewById<View>(R.id.type_service).performClick()
        val delivery = follow(pickupMarket, TypeServiceActivity::class.java)
        delivery.findViewById<View>(R.id.select_delivery).performClick()
        // The default of true means this passes only if tapping delivery actually wrote false.
        assertFalse(app.preferences.getBoolean(BelretraApp.pickupKey, true))
        val deliveryMarket = follow(delivery, MarketPlaceActivity::class.java)
        idleUntil("the delivery stores") { texts(deliveryMarket).contains("Patitas Veterinaria") }
    }

    /** In pickup mode a store leads to its pickup points; the chosen point's hours decide its closed screen and immediate orders. */
    @Test
    fun marketplacePickupGoesThroughThePointsOfTheStore() {
        // Mundo Mascota Norte, a pickup point open only tomorrow from 06:00 to 12:00 (daysActive: 1 is Monday)
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }[Calendar.DAY_OF_WEEK].let { (it + 5) % 7 + 1 }
        // The customer and coverage are copied from psUsaquen, so the new point belongs to the
        // same business and covers the same area.
        val usaquen = ParseQuery.getQuery(CustomerPointSale::class.java).get("psUsaquen")
        val norte = CustomerPointSale("Calle 140 #11-45, Bogotá", "Mundo Mascota Norte").apply {
            customer = usaquen.customer; coverageEncode = usaquen.coverageEncode; pickup = true; delivery = true
            put("location", ParseGeoPoint(4.72, -74.035)); put("deliveryCostPickup", 0); put("deliveryTime", 30); put("deliveryExtraTime", 10)
            // save writes the point to the backend, which is why the finally block deletes it.
            save()
        }
        // tomorrow turns Calendar's numbering (Sunday 1) into Monday 1: MONDAY 2 gives (2+5)%7+1 =
        // 1, and SUNDAY 1 gives 7. With only tomorrow active, the point is closed today at any
        // hour.
        val hours = CustomerPointSaleSchedule().apply {
            customerPointSale = norte; daysActive = listOf(tomorrow); hourStart = "06:00"; hourEnd = "12:00"; save()
        }
        // The try/finally removes the saved schedule and point even when an assertion fails.
        try {
            logInDemo()
            app.editor.putBoolean(BelretraApp.pickupKey, true).commit()
            MarketPlaceActivity.marketPlaceFlag = "true"
            giveLocation(4.6452, -74.0601)
            val market = Robolectric.buildActivity(MarketPlaceActivity::class.java).setup().get()
            idleUntil("the pickup stores") { texts(market).contains("Mundo Mascota") }
            row(market.customersRv, "Mundo Mascota").performClick()
            val main = follow(market, MainActivity::class.java)
            // In pickup mode, MainActivity finishes at once and hands over to the point list.
            assertTrue(main.isFinishing)
            val type = follow(main, TypeServiceActivity::class.java)
            val points = type.findViewById<ListView>(R.id.address_list)
            // Norte and the store's other points, three in all.
            idleUntil("the store's pickup points") { points.childCount == 3 }
            // Finds the row by its text, because the order is not fixed. It returns only once the
            // chosen point's schedules have loaded, since the closed check reads them.
            fun choose(name: String): MainActivity {
                val position = (0 until points.childCount).first { texts(points.getChildAt(it)).contains(name) }
                points.performItemClick(points.getChildAt(position), position, position.toLong())
                return follow(type, MainActivity::class.java).also { idleUntil("the hours of $name") { Cart.store!!.schedules != null } }
            }
            // Puts cash payment and one product in the cart, opens the checkout and taps confirm.
            // It returns the checkout screen so the caller can see whether it finishes.
            fun checkout(store: MainActivity): PaymentCheckoutActivity {
                Cart.paymentMethod = ParseQuery.getQuery(PaymentMethod::class.java).get("pmEfectivo")
                Cart.addItem(OrderItem(ParseQuery.getQuery(Product::class.java).get("prodPelota")))
                store.openPaymentCheckout("")
                return follow(store, PaymentCheckoutActivity::class.java).apply { confirmOrder!!.performClick() }
            }

            val closed = choose("Mundo Mascota Norte")
            // A point with no hours today makes MainActivity start PointSaleClosedActivity.
            idleUntil("the closed screen") { shadowOf(closed).peekNextStartedActivity() != null }
            val shown = texts(follow(closed, PointSaleClosedActivity::class.java))
            // weekdays is indexed by tomorrow - 1, so Monday (1) is index 0; the shown texts are
            // the failure message.
            assertTrue(shown.toString(), shown.containsAll(listOf(closed.resources.getStringArray(R.array.weekdays)[tomorrow - 1], "06:00 - 12:00")))
            val refused = checkout(closed)
            // A closed point refuses the order with a toast and the checkout stays open.
            idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "El punto de venta está cerrado" }
            assertFalse(refused.isFinishing)

            val open = choose("Mundo Mascota Chapinero")
            assertEquals("psChapinero", Cart.store!!.objectId)
            val placed = checkout(open)
            // The open point accepts: the checkout finishes and MainActivity starts nothing
            // further.
            idleUntil("the pickup order") { placed.isFinishing }
            assertNull(shadowOf(open).nextStartedActivity)
        } finally {
            // The schedule is deleted before the point it refers to.
            hours.delete()
            norte.delete()
        }
    }

    /** The single-store build's service type at 4.63,-74.07, with "Recoger" tapped. */
    private fun singleStorePickup(): TypeServiceActivity {
        giveLocation(4.63, -74.07)
        // The service type is marked as not chosen before the screen is built.
        MainActivity.setServiceTypeChosen("false")
        val type = Robolectric.buildActivity(TypeServiceActivity::class.java).setup().get()
        type.findViewById<View>(R.id.select_pickup).performClick()
        return type
    }

    @Test
    @Config(shadows = [ShadowSingleStoreResources::class])
    fun singleStoreDeliveryAfterThePickupListShowsTheCoveringStore() {
        // With no delivery address, delivery has to find the covering store from the device
        // address.
        Cart.deliveryAddress = null
        Cart.deviceAddress = ConsumerAddress().apply { location = ParseGeoPoint(4.63, -74.07) }
        val type = singleStorePickup()
        idleUntil("the pickup points") { type.findViewById<ListView>(R.id.address_list)?.childCount == 3 }
        // Back returns from the point list to the two choices before delivery is tapped.
        type.findViewById<View>(R.id.back_button).performClick()
        type.findViewById<View>(R.id.select_delivery).performClick()
        val main = follow(type, MainActivity::class.java)
        idleUntil("the covering store's catalogue") { texts(main).contains("Consultas") }
        // Delivery lands on psTeusaquillo, the store covering 4.63,-74.07, not on a pickup point.
        assertEquals("psTeusaquillo", Cart.store!!.objectId)
    }

    @Test
    @Config(shadows = [ShadowSingleStoreResources::class])
    fun singleStorePickupChoosesThePointOfSale() {
        val type = singleStorePickup()
        idleUntil("the pickup points") { type.findViewById<ListView>(R.id.address_list)?.childCount == 3 }
        val points = type.findViewById<ListView>(R.id.address_list)
        // Address rows contain "#", as the Norte address does, so filtering on it leaves only the
        // names.
        assertEquals(listOf("Acuario Azul Centro", "Mundo Mascota Chapinero", "Mundo Mascota Usaquén"),
                texts(points).filter { !it.contains("#") })

        // Row 1 is Mundo Mascota Chapinero.
        points.performItemClick(points.getChildAt(1), 1, 1)
        assertEquals("psChapinero", Cart.store!!.objectId)
        assertTrue(app.preferences.getBoolean(BelretraApp.pickupKey, false))
        val main = follow(type, MainActivity::class.java)
        idleUntil("the catalogue") { texts(main).contains("Gatos") }
        expandCart(main)
        // The expanded cart shows the pickup cost label instead of a delivery fee.
        assertTrue(texts(main).contains(main.getString(R.string.pickup_cost)))
        // Nothing else is started once the catalogue shows.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    @Config(shadows = [ShadowSingleStoreResources::class])
    fun pickupListLeftAndOpenedAgainBeforeItLoadsShowsThePoints() {
        val type = singleStorePickup()
        // Runs the transaction that shows the point list, so that back acts on it while its points
        // are still loading.
        type.supportFragmentManager.executePendingTransactions()
        type.findViewById<View>(R.id.back_button).performClick()   // before the points have arrived
        type.findViewById<View>(R.id.select_pickup).performClick()
        type.supportFragmentManager.executePendingTransactions()
        idleUntil("the pickup points") { type.findViewById<ListView>(R.id.address_list)?.childCount == 3 }
        // settle(1000) gives any late result of the abandoned first load time to arrive after the
        // list is shown again.
        settle(1000)
    }
}
