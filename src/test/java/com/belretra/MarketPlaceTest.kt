/*
 * Exercises the marketplace screen. Category chips filter the store list, and a tapped store saves
 * its business id and name in preferences and starts MainActivity. Returning from the service-type
 * screen must leave the drawer closed and the list tappable, and the orders entry follows whether
 * the consumer has an ongoing order. Store rows and chips are recognised only by their visible
 * text, so the names here must match what the backend returns.
 */
package com.belretra

import android.support.v7.widget.RecyclerView
import android.view.View
import com.belretra.activity.MainActivity
import com.belretra.activity.MarketPlaceActivity
import com.belretra.activity.TypeServiceActivity
import com.belretra.model.parse.CustomerPointSale
import com.belretra.model.parse.Order
import com.inoutdelivery.superpet.R
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The marketplace's stores, filtered by their category chips; a store opens its catalogue. */
class MarketPlaceTest : AppTest() {
    private val stores = listOf("Mundo Mascota", "Patitas Veterinaria", "Acuario Azul")

    /**
     * Keeps only the known store names among the row texts, in screen order, and ignores any other
     * text in the list.
     */
    private fun shownStores(market: MarketPlaceActivity) = texts(market.customersRv).filter { it in stores }

    @Test
    fun chipFiltersAndStoreOpensItsCatalogue() {
        val market = openMarketPlace().get()
        // A chip is the child of the categories list whose only text is the given name; first
        // throws if no child matches.
        fun chip(name: String) = market.findViewById<RecyclerView>(R.id.categories_rv).let { chips ->
            (0 until chips.childCount).map { chips.getChildAt(it) }.first { texts(it) == listOf(name) } }
        assertEquals(listOf("Accesorios", "Alimento", "Peces", "Veterinaria"), texts(market.findViewById<View>(R.id.categories_rv)))

        chip("Peces").performClick()
        idleUntil { shownStores(market) == listOf("Acuario Azul") }
        // Tapping the same chip again clears the filter; the check compares sets because the test
        // does not fix the order of the full list.
        chip("Peces").performClick()
        idleUntil { shownStores(market).toSet() == stores.toSet() }

        // Child 0 of the store list is skipped, so only the rows after it are searched.
        val row = (1 until market.customersRv.childCount).map { market.customersRv.getChildAt(it) }
                .first { texts(it).contains("Patitas Veterinaria") }
        row.performClick()
        assertEquals("com.inoutdelivery.superpet.patitas", app.preferences.getString(BelretraApp.businessIdKey, null))
        assertEquals("Patitas Veterinaria", app.preferences.getString(MarketPlaceActivity.customerNameKey, null))
        assertEquals(MainActivity::class.java.name, shadowOf(market).nextStartedActivity.component!!.className)
    }

    @Test
    fun backFromTheServiceTypeLeavesTheMarketplaceUsable() {
        // serviceType is static, so it is reset here to keep state from other tests out.
        TypeServiceActivity.serviceType = 0
        val controller = openMarketPlace()
        val market = controller.get()
        market.drawer.openDrawer(market.navigationView, false)
        market.barTypeService.performClick()
        val type = follow(market, TypeServiceActivity::class.java)
        // Pausing and stopping the controller stands in for the marketplace being covered by the
        // service-type screen; restart and then resume stand in for coming back to it.
        controller.pause().stop()
        type.onBackPressed()
        assertTrue(type.isFinishing)

        controller.restart().resume()
        // Robolectric draws no frames: the drawer settles as drawing would have it
        idleUntil("the drawer closed") { market.drawer.computeScroll(); !market.drawer.isDrawerOpen(market.navigationView) }
        assertEquals(View.GONE, market.loading!!.visibility)
        row(market.customersRv, "Acuario Azul").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(market).nextStartedActivity.component!!.className)
    }

    @Test
    fun ordersEntryShowsOnlyWithOngoingOrders() {
        // A time-based email gives each run a new consumer, so no older orders affect the entry.
        val consumer = newConsumer("market${System.currentTimeMillis()}@test.local")
        val order = Order().apply { this.consumer = consumer; pointSale = ParseObject.createWithoutData(CustomerPointSale::class.java, "psChapinero") }
        order.save()
        val market = openMarketPlace().get()
        idleUntil("the orders entry") { market.orders.visibility == View.VISIBLE }

        // Moving the order to this state takes it out of what the entry counts as ongoing, so the
        // reload below hides the entry.
        order.put("state", ParseObject.createWithoutData("OrderState", "k4oUYyuVZ7"))
        order.save()
        market.loadDeliveredOrders()
        idleUntil("the orders entry hidden") { market.orders.visibility == View.GONE }
    }
}
