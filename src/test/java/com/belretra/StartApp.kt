package com.belretra

import android.app.Activity
import com.belretra.activity.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's start command (README): Robolectric hosts the app as Android would (manifest, BelretraApp,
 * the launcher SplashActivity) against the local backend, with the device in Bogotá; it goes on to the
 * screen the splash opens and prints what each screen shows. Left out of the test run (see app/pom.xml).
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        giveLocation(4.63, -74.07)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(splash)
        idleUntil("the first screen", 60000) { shadowOf(splash).peekNextStartedActivity() != null }
        val intent = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        show(Robolectric.buildActivity(type, intent).setup().get())
    }

    private fun show(activity: Activity) {
        var last = emptyList<String>()
        var still = 0
        idleUntil("${activity.javaClass.simpleName} to settle", 60000) {
            val now = texts(activity)
            still = if (now == last) still + 1 else 0
            last = now
            still >= 40
        }
        println("== ${activity.javaClass.simpleName}")
        last.forEach { println("   $it") }
    }
}
