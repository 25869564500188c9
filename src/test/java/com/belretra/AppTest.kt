package com.belretra

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belretra.activity.MarketPlaceActivity
import com.belretra.cart.Cart
import com.belretra.model.parse.Consumer
import com.parse.ParseTestReset
import com.parse.ParseUser
import io.nlopez.smartlocation.geocoding.providers.AndroidGeocodingProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Locale

/**
 * Base of the app's tests: the application comes from the manifest (BelretraApp), the backend is the
 * local stand-in of stubs/backend, and the device's part (permissions, a location fix, its address,
 * SmartLocation's geocoding service) is played through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: BelretraApp get() = RuntimeEnvironment.getApplication() as BelretraApp

    /**
     * Android grants the manifest's normal permissions at install, before the application starts; Robolectric does
     * not, and the application (with Parse's set-up) has started by now: Parse builds its offline queue again.
     */
    @Before
    fun grantInstallPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        ParseTestReset.rebuildEventuallyQueue()
    }

    private var uncaught: Throwable? = null

    /**
     * Android has one application per process, Robolectric one per test: `BelretraApp.app` (a lazy) is pointed
     * at this test's. An exception left uncaught on a background thread fails the test (Mixpanel's handler
     * would otherwise end the JVM).
     */
    @Before
    fun oneAppPerTest() {
        val lazy = BelretraApp::class.java.getDeclaredField("app\$delegate").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, app)
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught = e }
    }

    /** Each test is a new process on Android: let Parse's work in flight end, then clear what Parse and the cart keep in statics (the cart's listeners are earlier tests' screens; its coupon an earlier test's). */
    @After
    fun resetParse() {
        // Answers still on their way would otherwise reach the next test's application, even before it starts.
        val end = System.currentTimeMillis() + 10000
        while (!answered() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        ParseTestReset.reset()
        for (name in listOf("loadListeners", "changeListeners", "addressListeners")) {
            (Cart::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Cart) as MutableList<*>).clear()
        }
        for (name in listOf("couponCode", "couponDiscount")) Cart::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Cart, null)
        ShadowDeviceGeocoder.address = null
        uncaught?.let { throw AssertionError("uncaught on a background thread", it) }
    }

    /** Runs the main looper (where Parse answers arrive) and the started services until [done] holds. */
    fun idleUntil(what: String = "the screen", timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runStartedServices()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Whether every request to Parse has had its answer and its callback has run. */
    fun answered() = ParseTestReset.isIdle() && shadowOf(Looper.getMainLooper()).isIdle

    /** Runs the main looper for [ms] of real time, so that the answers still on their way arrive. */
    fun settle(ms: Long = 3000) {
        val end = System.currentTimeMillis() + ms
        idleUntil("$ms ms") { System.currentTimeMillis() > end }
    }

    /** The device: granted permissions, enabled providers, one fix at [lat],[lng] and its address. */
    fun giveLocation(lat: Double, lng: Double, street: String = "Calle 45 #13-20", city: String = "Bogotá") {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f
        }
        ShadowDeviceGeocoder.address = Address(Locale("es", "CO")).apply {
            setAddressLine(0, "$street, $city, Colombia"); locality = city
            countryName = "Colombia"; countryCode = "CO"; latitude = lat; longitude = lng
        }
    }

    private var fix: Location? = null

    private fun runStartedServices() {
        fix?.let { location ->
            val manager = app.getSystemService(LocationManager::class.java)
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                shadowOf(manager).simulateLocation(Location(location).apply { this.provider = provider })
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == AndroidGeocodingProvider.AndroidGeocodingService::class.java.name) {
                // Android copies the extras when the service starts; Robolectric keeps the provider's own
                // map, which the provider empties right after: hand the service the fix it was asked about.
                if ((intent.getSerializableExtra("reverse") as? Map<*, *>).isNullOrEmpty()) {
                    intent.putExtra("reverse", hashMapOf(fix to 1))
                }
                val controller = Robolectric.buildIntentService(AndroidGeocodingProvider.AndroidGeocodingService::class.java, intent).create()
                controller.handleIntent().destroy()
            }
        }
    }

    /** The activity that [from] started last, built and resumed as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: error("nothing started from ${from.javaClass.simpleName}")
        check(intent.component?.className == type.name) { "started ${intent.component?.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Every text the screen shows, in layout order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(dialog: Dialog): List<String> = texts(dialog.window!!.decorView)

    /** The seed's demo user (see the backend's seed), logged in. */
    fun logInDemo(): ParseUser = ParseUser.logIn("demo@superpet.localcom.inoutdelivery.superpet", "demo1234")

    /** A new account with its Consumer, as a sign-up leaves it (password "secreto1"); it stays logged in. */
    fun newConsumer(email: String): Consumer {
        ParseUser().apply { username = app.usernameFor(email); setPassword("secreto1") }.signUp()
        return Consumer().apply { user = ParseUser.getCurrentUser(); this.email = email; name = "Eva Cuenta"; phone = "3005551111"; save() }
    }

    /** The store the app works on, stored as a tap on it in the marketplace does. */
    fun chooseStore(slug: String) = app.editor.putString(BelretraApp.businessIdKey, "com.inoutdelivery.superpet.$slug").commit()

    /** The marketplace at 4.63,-74.07, where all three stores deliver, once it lists them. */
    fun openMarketPlace(): ActivityController<MarketPlaceActivity> {
        MarketPlaceActivity.marketPlaceFlag = "true"
        giveLocation(4.63, -74.07)
        val market = Robolectric.buildActivity(MarketPlaceActivity::class.java).setup()
        idleUntil("the stores") { texts(market.get()).containsAll(listOf("Mundo Mascota", "Patitas Veterinaria", "Acuario Azul")) }
        return market
    }
}
