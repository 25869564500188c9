/*
 * Forces the market-place flag to false, launches SplashActivity with the device at 4.63,-74.07
 * and waits until the splash starts an activity. It then checks the chosen point of sale and that
 * the splash finishes. Finally it checks that MainActivity shows that store's catalogue and then
 * starts the service-type screen.
 */
package com.belretra

import com.belretra.activity.MainActivity
import com.belretra.activity.SplashActivity
import com.belretra.activity.TypeServiceActivity
import com.belretra.cart.Cart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Single-store build: the splash loads the store nearest to the device and opens its catalogue. */
@Config(shadows = [ShadowSingleStoreResources::class])
class SingleStoreTest : AppTest() {

    @Test
    fun splashOpensTheNearestStore() {
        // With no store in the cart, the splash has to pick the store itself from the location.
        Cart.store = null
        // The service type is marked as not chosen, so the main screen still has to ask for it.
        MainActivity.setServiceTypeChosen("false")
        giveLocation(4.63, -74.07)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil("the store") { shadowOf(splash).peekNextStartedActivity() != null }

        // psTeusaquillo is the store expected at 4.63,-74.07.
        assertEquals("psTeusaquillo", Cart.store!!.objectId)
        assertTrue(splash.isFinishing)
        val main = follow(splash, MainActivity::class.java)
        idleUntil("the categories") { texts(main).contains("Consultas") }
        // the single-store build asks for delivery or pickup first
        assertEquals(TypeServiceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
