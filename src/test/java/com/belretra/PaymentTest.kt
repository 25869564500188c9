/*
 * Covers choosing a payment method, adding, selecting and deleting credit cards, and the card
 * form's checks, each as a freshly signed-up user at one store. The @Before step resets the static
 * Cart fields and PaymentMethodsActivity.skipLoad that the screens read and write, so tests do not
 * see each other's choices. Rows are found by their text and form fields are filled directly.
 * Results are read both from the screens and by querying the user's CreditCard objects on the
 * server.
 */
package com.belretra

import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import com.belretra.activity.CreditCardActivity
import com.belretra.activity.PaymentMethodsActivity
import com.belretra.cart.Cart
import com.belretra.fragments.CreditCardFragment
import com.belretra.fragments.CreditCardListFragment
import com.belretra.model.parse.CreditCard
import com.inoutdelivery.superpet.R
import com.parse.ParseCloud
import com.parse.ParseQuery
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The store's payment methods, and the user's credit cards (choose, add). */
class PaymentTest : AppTest() {

    @Before
    fun newUserAtMundoMascota() {
        // nanoTime keeps usernames unique across tests and runs; a Parse signUp also makes this
        // the current user, whom the card queries below filter on.
        ParseUser().apply { username = "pay${System.nanoTime()}@test.local"; setPassword("clave123"); signUp() }
        chooseStore("mundomascota")
        Cart.paymentMethod = null
        Cart.creditCard = null
        PaymentMethodsActivity.skipLoad = false
    }

    private fun tapRow(list: AbsListView, text: String) {
        // Waits until some visible child has a text containing the wanted text, then taps the
        // first such child.
        idleUntil("a row $text") { (0 until list.childCount).any { texts(list.getChildAt(it)).any { t -> text in t } } }
        val i = (0 until list.childCount).first { texts(list.getChildAt(it)).any { t -> text in t } }
        // performItemClick takes an adapter position, so the child index is offset by the first
        // visible position; the id passed is the child index itself.
        list.performItemClick(list.getChildAt(i), list.firstVisiblePosition + i, i.toLong())
    }

    private fun cardForm(cards: CreditCardActivity): CreditCardFragment {
        // The add button is tapped only once the list fragment has set its adapter.
        idleUntil("the card list") { cards.findViewById<ListView>(R.id.credit_card_container).adapter != null }
        cards.findViewById<View>(R.id.add_credit_card).performClick()
        idleUntil("the card form") { cards.supportFragmentManager.findFragmentById(R.id.root_container) is CreditCardFragment }
        return cards.supportFragmentManager.findFragmentById(R.id.root_container) as CreditCardFragment
    }

    /**
     * The expiry is month then four-digit year as digits, so 122031 is December 2031, which the
     * card list later shows as 12/2031.
     */
    private fun fill(form: CreditCardFragment, number: String, expiry: String, cvv: String = "123") {
        form.cardNumberText.setText(number)
        form.cardExpirationText.setText(expiry)
        form.cardVerificationText.setText(cvv)
        form.cardNameText.setText("Ana Prueba")
        form.buttonSave.performClick()
    }

    @Test
    fun methodsThenAnOnlineMethodOpensTheCardsWhereANewCardIsAdded() {
        val methods = Robolectric.buildActivity(PaymentMethodsActivity::class.java).setup().get()
        // Tapping cash sets the cart's method and closes the screen; the other methods must have
        // been listed too.
        tapRow(methods.listMethods, "Efectivo")
        assertTrue(texts(methods).containsAll(listOf("Datáfono", "Tarjeta de crédito")))
        assertEquals("pmEfectivo", Cart.paymentMethod!!.objectId)
        assertTrue(methods.isFinishing)

        val again = Robolectric.buildActivity(PaymentMethodsActivity::class.java).setup().get()
        tapRow(again.listMethods, "Tarjeta de crédito")
        assertEquals("pmTarjeta", Cart.paymentMethod!!.objectId)
        val cards = follow(again, CreditCardActivity::class.java)
        // An online method opens the cards with checkout set, so a saved card goes straight to the
        // cart.
        assertTrue(cards.intent.getBooleanExtra("checkout", false))
        idleUntil("no cards yet") { texts(cards).contains("No tienes tarjetas registradas") }

        val form = cardForm(cards)
        fill(form, "5555555555554444", "122031")
        // The typed number is shown in dashed groups of four.
        assertEquals("5555-5555-5555-4444", form.cardNumberText.text.toString())
        idleUntil("the saved card") { cards.isFinishing }
        assertEquals("4444", Cart.creditCard!!.lastFour)
        // Saving a card during checkout set skipLoad, which the @Before step had reset to false.
        assertTrue(PaymentMethodsActivity.skipLoad)

        val myCards = Robolectric.buildActivity(CreditCardActivity::class.java).setup().get()
        idleUntil("the card listed") { texts(myCards).contains("12/2031 ···· 4444") }
    }

    @Test
    fun aTappedCardBecomesTheOnlyDefaultAndTheCheckoutCardAndASwipedOneIsDeleted() {
        for (number in listOf("4242424242424242", "378282246310005")) {
            // Both cards are added through the cloud function directly, with the app's package
            // name as businessId, so the screen starts with two stored cards.
            ParseCloud.callFunction<Any>("addCreditCard", hashMapOf("holderName" to "Ana", "number" to number,
                    "verificationNumber" to "1234", "expirationMonth" to "11", "expirationYear" to "2030",
                    "businessId" to app.packageName))
        }
        val cards = Robolectric.buildActivity(CreditCardActivity::class.java).setup().get()
        idleUntil("the default card") { Cart.creditCard != null }
        // The first card added, ending 4242, is the one marked default when the screen opens.
        assertEquals("4242", Cart.creditCard!!.lastFour)

        tapRow(cards.findViewById(R.id.credit_card_container), "0005")
        assertEquals("0005", Cart.creditCard!!.lastFour)
        assertTrue(cards.isFinishing)
        val query = { ParseQuery.getQuery(CreditCard::class.java).whereEqualTo("user", ParseUser.getCurrentUser()).find() }
        // Every stored card must be default exactly when it is the tapped one, so only one default
        // remains.
        idleUntil("the saved defaults") { query().all { it.default == (it.lastFour == "0005") } }

        val again = Robolectric.buildActivity(CreditCardActivity::class.java).setup().get()
        val list = again.findViewById<ListView>(R.id.credit_card_container)
        // Waits for both rows; the row with 4242 is then found, and clicking its bottom_wrapper
        // deletes that card.
        idleUntil("both cards") { list.childCount == 2 }
        (0 until 2).map { list.getChildAt(it) }.first { texts(it).any { t -> "4242" in t } }
                .findViewById<View>(R.id.bottom_wrapper).performClick()
        // The deletion is already on the server when the click returns, while the list redraws
        // later.
        assertEquals(listOf("0005"), query().map { it.lastFour })
        idleUntil("the list without it") { texts(list).none { "4242" in it } }
    }

    @Test
    fun theCardFormShowsTheBrandAndRefusesBadCards() {
        val cards = Robolectric.buildActivity(CreditCardActivity::class.java).setup().get()
        val form = cardForm(cards)
        fun brand(number: String): Int {
            form.cardNumberText.setText(number)
            // The icon's resource id shows which brand the form picked from the digits typed so
            // far.
            return shadowOf(form.cardIcon.drawable).createdFromResId
        }
        assertEquals(R.drawable.visa, brand("4242"))
        assertEquals(R.drawable.mastercard, brand("5412"))
        assertEquals(R.drawable.amex, brand("3782"))
        // A prefix that matches none of the three brands gets the generic card icon.
        assertEquals(R.drawable.credit, brand("6011"))

        // Month 13 is refused as an expiry; the next expiry, 12203, has only five digits and is
        // incomplete, which gives the mandatory-fields message.
        fill(form, "4242424242424242", "132031")
        assertEquals("La fecha de expiración es incorrecta", ShadowToast.getTextOfLatestToast())
        fill(form, "4242424242424242", "12203")
        assertEquals(app.getString(R.string.all_fields_mandatory), ShadowToast.getTextOfLatestToast())
        // A number that differs from the accepted one only in its last digit is refused with an
        // error dialog, and the form stays open.
        fill(form, "4242424242424241", "122031")
        idleUntil("the refusal") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.credit_card_error_title)))
        assertFalse(cards.isFinishing)
        // The refused card left nothing on the server for this user.
        assertEquals(0, ParseQuery.getQuery(CreditCard::class.java).whereEqualTo("user", ParseUser.getCurrentUser()).count())
    }

    @Test
    fun leavingTheCardFormWhileTheCardIsSavedKeepsTheCardList() {
        val cards = Robolectric.buildActivity(CreditCardActivity::class.java).setup().get()
        fill(cardForm(cards), "5555555555554444", "122031")
        // Back is pressed before the save completes, so the save's callback arrives with the form
        // gone.
        cards.onBackPressed()   // before the card is saved
        cards.supportFragmentManager.executePendingTransactions()
        idleUntil("the saved card") { ParseQuery.getQuery(CreditCard::class.java).whereEqualTo("user", ParseUser.getCurrentUser()).count() == 1 }
        settle()
        assertFalse(cards.isFinishing)
        // Once the card is stored, the screen stays open and shows the card list again.
        assertTrue(cards.supportFragmentManager.findFragmentById(R.id.root_container) is CreditCardListFragment)
    }
}
