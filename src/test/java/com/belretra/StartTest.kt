/*
 * Each test builds SplashActivity with Robolectric and waits with idleUntil for what the splash
 * starts or shows. One test follows the ordinary path to the marketplace. Another turns location
 * off, accepts the GPS dialog and sees the settings screen open, then turns location on, restarts
 * the splash and sees it go on. The last denies the location permission and checks that the GPS
 * dialog appears.
 */
package com.belretra

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.support.v7.app.AlertDialog
import com.belretra.activity.MarketPlaceActivity
import com.belretra.activity.SplashActivity
import com.belretra.activity.locationPermissionRequestCode
import com.belretra.cart.Cart
import com.inoutdelivery.superpet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The launcher locates the device, stores its address and opens the marketplace with the backend's stores. */
class StartTest : AppTest() {

    @Test
    fun splashLocatesAndOpensTheMarketplace() {
        giveLocation(4.63, -74.07)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil("the marketplace") { shadowOf(splash).peekNextStartedActivity() != null }

        // The splash loads all three businesses before it starts the marketplace.
        assertEquals(setOf("Mundo Mascota", "Patitas Veterinaria", "Acuario Azul"), app.businessList.map { it.name }.toSet())
        // The stored device address comes from the given location, compared within 1e-6.
        assertEquals(4.63, Cart.deviceAddress!!.location!!.latitude, 1e-6)
        assertTrue(splash.isFinishing)

        val marketPlace = follow(splash, MarketPlaceActivity::class.java)
        idleUntil("the store list") { texts(marketPlace).contains("Acuario Azul") }
    }

    @Test
    fun locationSwitchedOnInTheSettingsLetsTheSplashGoOn() {
        giveLocation(4.63, -74.07)
        val manager = app.getSystemService(LocationManager::class.java)
        // Location is switched off before the activity is built, so the splash shows the dialog
        // instead of locating the device.
        shadowOf(manager).setLocationEnabled(false)
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        idleUntil("the GPS dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the location settings") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(splash).nextStartedActivity.action)

        // Pause and stop stand for leaving to the settings screen. Location is enabled while the
        // splash is stopped, and restart and resume make it check again.
        controller.pause().stop()
        shadowOf(manager).setLocationEnabled(true)
        controller.restart().resume()
        idleUntil("the marketplace") { shadowOf(splash).peekNextStartedActivity() != null }
        follow(splash, MarketPlaceActivity::class.java)
    }

    @Test
    fun deniedLocationShowsTheGpsDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil("the permission request") { shadowOf(splash).lastRequestedPermission != null }

        // Robolectric does not answer a permission request by itself, so the test delivers the
        // denial with the splash's own request code.
        splash.onRequestPermissionsResult(locationPermissionRequestCode,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's texts must include the GPS dialog title.
        assertTrue(texts(dialog).contains(splash.getString(R.string.gps_dialog_title)))
    }
}
