/*
 * Opens the marketplace after giveLocation and checks the intents that its help dialog and share
 * button start. The local help helper taps help, picks a dialog button and idles the main looper,
 * so the click's posted work runs before the next started intent is read.
 */
package com.belretra

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import com.belretra.activity.MarketPlaceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Help mails and calls the marketplace; share sends the store link. */
class HelpTest : AppTest() {

    @Test
    fun helpMailsAndCallsTheMarketplaceAndShareSendsTheStoreLink() {
        giveLocation(4.63, -74.07)
        val market = Robolectric.buildActivity(MarketPlaceActivity::class.java).setup().get()
        idleUntil("the marketplace") { app.business != null }
        // Drains the intents started while loading, so that afterwards nextStartedActivity returns
        // only what help and share start.
        while (shadowOf(market).nextStartedActivity != null) Unit

        fun help(button: Int): Intent {
            market.help!!.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(market).nextStartedActivity
        }
        // The negative button's intent carries the mail intent in EXTRA_INTENT; the
        // scheme-specific part of its mailto data is the address.
        val mail = help(DialogInterface.BUTTON_NEGATIVE).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("ayuda@superpet.local", mail.data!!.schemeSpecificPart)
        assertEquals("tel:6015550100", help(DialogInterface.BUTTON_POSITIVE).dataString)

        market.share.performClick()
        val text = shadowOf(market).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=com.inoutdelivery.superpet"))
    }
}
