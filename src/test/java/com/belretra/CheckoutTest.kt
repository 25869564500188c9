/*
 * Exercises `PaymentCheckoutActivity` as the store's screen opens it. `checkout` resets the `Cart`
 * statics, logs the demo user in, and sets the payment method and delivery address before the
 * store's screen is built. It then waits for the store, consumer and business to load, adds two
 * balls and follows the started checkout. Refusals are read from toasts while the activity stays
 * open. Placed orders are fetched from the backend by the id in the result intent. `main` is kept
 * between steps so that later steps can deliver results to it or use its menus.
 */
package com.belretra

import android.app.Activity
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import com.belretra.activity.MainActivity
import com.belretra.activity.MarketPlaceActivity
import com.belretra.activity.PaymentCheckoutActivity
import com.belretra.activity.openPaymentCheckout
import com.belretra.cart.Cart
import com.belretra.cart.formatPrice
import com.belretra.fragments.OrderDetailFragment
import com.belretra.fragments.ProfileFragment
import com.belretra.fragments.PromoCodeDialog
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.Order
import com.belretra.model.parse.OrderItem
import com.belretra.model.parse.PaymentMethod
import com.belretra.model.parse.Product
import com.inoutdelivery.superpet.R
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import com.belretra.model.parse.Cart as ParseCart

/** Checkout of the demo user's cart at Mundo Mascota Chapinero (always open), delivered to its home. */
class CheckoutTest : AppTest() {
    private lateinit var main: MainActivity

    /**
     * Synchronous lookups by objectId on the test thread.
     */
    private fun method(id: String) = ParseQuery.getQuery(PaymentMethod::class.java).get(id)
    private fun address(id: String) = ParseQuery.getQuery(ConsumerAddress::class.java).get(id)

    /** Two balls (2 × 12000) in the cart of the store's screen, which opens the checkout. */
    private fun checkout(coupon: String? = null, payWith: String? = "pmEfectivo"): PaymentCheckoutActivity {
        logInDemo()
        chooseStore("mundomascota")
        // Clearing it lets the wait below see the consumer loaded for this user rather than one
        // left from an earlier checkout.
        BelretraApp.currentUserData = null
        Cart.order = ParseCart()
        Cart.clear()
        Cart.store = null; Cart.creditCard = null
        // `payWith` = null leaves no method, which the refusal test relies on.
        Cart.paymentMethod = payWith?.let { method(it) }
        Cart.deliveryAddress = address("addrCasa")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The lines are added only after the store has been found, so they are priced at its point
        // of sale.
        idleUntil("the store and the consumer") { Cart.store != null && BelretraApp.currentUserData != null && app.business?.name == "Mundo Mascota" }
        val ball = ParseQuery.getQuery(Product::class.java).get("prodPelota")
        // Two `OrderItem`s of one product end up as a single line of amount 2, as the placed
        // order's items show.
        repeat(2) { Cart.addItem(OrderItem(ball)) }
        Cart.couponCode = coupon
        // `follow` consumes the started intent and builds the checkout as Android would.
        main.openPaymentCheckout("")
        return follow(main, PaymentCheckoutActivity::class.java)
    }

    private fun confirmRefused(co: PaymentCheckoutActivity, message: String) {
        // Earlier toasts are cleared so that only this click's message can end the wait.
        // `isFinishing` false means no order was placed.
        ShadowToast.reset()
        co.confirmOrder!!.performClick()
        idleUntil(message) { ShadowToast.getTextOfLatestToast() == message }
        assertFalse(co.isFinishing)
    }

    @Test
    fun aPromoCodeLowersTheTotalAndAWrongOneIsRefused() {
        val co = checkout()
        // 2 × 12000 + 3500 delivery = 27500.
        assertEquals(formatPrice(24000 + 3500), co.mTotalCost.text.toString())
        co.promoCodeContainer!!.performClick()
        idleUntil("the promo dialog") { co.supportFragmentManager.findFragmentByTag("PromoCodeDialogFragment")?.view != null }
        val dialog = co.supportFragmentManager.findFragmentByTag("PromoCodeDialogFragment") as PromoCodeDialog
        val code = dialog.view!!.findViewById<EditText>(R.id.promotion_code)

        code.setText("NOEXISTE")
        dialog.view!!.findViewById<android.view.View>(R.id.accept).performClick()
        idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Cupón no encontrado", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isAdded)
        // The refused code leaves the total at 27500.
        assertEquals(formatPrice(27500), co.mTotalCost.text.toString())

        // Lower case is accepted, and the promo text keeps it as typed.
        code.setText("bienvenido")
        dialog.view!!.findViewById<android.view.View>(R.id.accept).performClick()
        idleUntil("the discount") { co.promoCode.text.toString() == "bienvenido" }
        assertEquals("-" + formatPrice(5000), co.mDiscount.text.toString())
        // 27500 − 5000 = 22500.
        assertEquals(formatPrice(22500), co.mTotalCost.text.toString())
    }

    @Test
    fun aPlacedOrderIsSavedAndShownByTheStore() {
        val co = checkout(coupon = "BIENVENIDO")
        co.comment.setText("Tocar el timbre")
        co.confirmOrder!!.performClick()
        idleUntil("the order") { co.isFinishing }
        // The result intent carries the new order's id under `orderIdKey`.
        val result = shadowOf(co).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(co).resultCode)
        val orderId = result.getStringExtra(OrderDetailFragment.orderIdKey)

        val order = ParseQuery.getQuery(Order::class.java).include("items").get(orderId)
        assertEquals(listOf("prodPelota" to 2), order.items.map { it.getParseObject("product")!!.objectId to it.amount })
        assertEquals("addrCasa", order.consumerAddress!!.objectId)
        assertEquals("demoConsumer", order.consumer!!.objectId)
        assertEquals("pmEfectivo", order.paymentMethod.objectId)
        assertEquals("psChapinero", order.pointSale!!.objectId)
        assertEquals("BIENVENIDO" to 5000, order.coupon to order.costCoupon)
        // The stored total is the lines less the coupon, 24000 − 5000 = 19000; the 3500 delivery
        // cost is not part of it.
        assertEquals(24000 - 5000, order.total)
        assertEquals("Tocar el timbre", order.comment)
        assertTrue(Cart.isEmpty)

        // Handing the result back makes the store's screen open the order's detail.
        shadowOf(main).receiveResult(co.intent, Activity.RESULT_OK, result)
        assertEquals(orderId, main.orderDetailFragment!!.arguments.getString(OrderDetailFragment.orderIdKey))

        // The next order pays its full price: the coupon went with the first one
        assertNull(Cart.couponCode)
        val next = checkout()
        assertEquals(formatPrice(24000 + 3500), next.mTotalCost.text.toString())
        next.confirmOrder!!.performClick()
        idleUntil("the next order") { next.isFinishing }
        val second = ParseQuery.getQuery(Order::class.java).get(shadowOf(next).resultIntent.getStringExtra(OrderDetailFragment.orderIdKey))
        // Without a coupon, `costCoupon` stays null and the total is the full 24000.
        assertEquals(null to 24000, second.costCoupon to second.total)
    }

    @Test
    fun logOutWithACouponAppliedOpensTheMarketplace() {
        checkout(coupon = "BIENVENIDO")
        // Logging out only matters once the panel has applied the 5000 discount.
        idleUntil("the discount in the cart panel") { Cart.couponDiscount == 5000 }
        main.findViewById<View>(R.id.myAccount).performClick()
        main.supportFragmentManager.executePendingTransactions()
        val profile = top(main) as ProfileFragment
        idleUntil("the profile") { profile.consumer != null }
        // Triggers the toolbar's logout item as a tap would.
        profile.toolbar.menu.performIdentifierAction(R.id.logout, 0)
        idleUntil("the log-out") { main.isFinishing }
        // `follow` fails unless the marketplace was the activity started.
        follow(main, MarketPlaceActivity::class.java)
        assertEquals(null to null, Cart.couponCode to Cart.couponDiscount)
    }

    @Test
    fun confirmRefusesAMissingMethodOrCardAnUncoveredAddressAndAClosedStore() {
        // This coupon is refused as not valid and cleared, and the missing method is the first
        // refusal.
        val co = checkout(coupon = "PATITAS10", payWith = null)
        confirmRefused(co, "Faltan campos por seleccionar")
        assertTrue(ShadowToast.showedToast("Cupón no válido"))
        assertEquals(null, Cart.couponCode)
        // A card method while `Cart.creditCard` is null, as `checkout` left it.
        Cart.paymentMethod = method("pmTarjeta")
        confirmRefused(co, "Seleccione un método de pago correcto")
        Cart.paymentMethod = method("pmEfectivo")
        Cart.deliveryAddress = address("addrOficina")
        confirmRefused(co, co.getString(R.string.address_no_coverage))
        Cart.deliveryAddress = address("addrCasa")
        // A closed store refuses an immediate order; the slot test below shows that a scheduled
        // one is accepted.
        Cart.store!!.isOpen = false
        confirmRefused(co, "El punto de venta está cerrado")
    }

    /** On a device in Spanish, whose AM/PM markers are not the slots' English ones. */
    @Test
    @Config(qualifiers = "es-rCO")
    fun slotsFollowTheClockAndTheOpenFlagAndAChosenSlotIsOrderedWhileClosed() {
        val co = checkout()
        co.dateContainer!!.performClick()
        idleUntil("the slots") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.listTimes)
        fun slots() = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
        // Slots use English AM/PM markers, so they are parsed with the US locale even on a Spanish
        // device.
        val format = SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", Locale.US)
        val day = SimpleDateFormat("yyyy-MM-dd ").format(Calendar.getInstance().time)
        // Every listed slot must start more than 45 minutes from now.
        val earliest = System.currentTimeMillis() + 45 * 60000
        assertEquals(co.getString(R.string.immediately), slots()[0])
        // Entry 0 is "immediately"; the rest are parsed from their start time, the part before " -
        // ".
        assertTrue(slots().drop(1).all { format.parse(day + it.substringBefore(" - ")).time > earliest })

        val today = dialog.findViewById<android.view.View>(R.id.content_today)
        Cart.store!!.isOpen = false
        // The two taps make the dialog rebuild today's slots with the store now closed.
        today.performClick(); today.performClick()
        idleUntil("the slots again") { list.adapter == null || !slots().contains(co.getString(R.string.immediately)) }

        today.performClick()
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // Choosing tomorrow's date lists that day from midnight.
        dialog.findViewById<DatePicker>(R.id.dates_Picker).updateDate(tomorrow[Calendar.YEAR], tomorrow[Calendar.MONTH], tomorrow[Calendar.DAY_OF_MONTH])
        idleUntil("tomorrow's slots") { list.adapter?.isEmpty == false && slots()[0] == "12:00:00 AM - 12:30:00 AM" }
        assertEquals(47, slots().size)

        // The first slot is copied into the date field.
        list.performItemClick(null, 0, 0)
        assertTrue(co.mDate.text.endsWith("12:00:00 AM - 12:30:00 AM"))
        co.confirmOrder!!.performClick()
        // Although the store is closed, the scheduled order is placed.
        idleUntil("the scheduled order, though the store is closed now") { co.isFinishing }
        val order = ParseQuery.getQuery(Order::class.java).get(shadowOf(co).resultIntent.getStringExtra(OrderDetailFragment.orderIdKey))
        // The expected schedule is tomorrow at exactly midnight, down to the millisecond.
        tomorrow.apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(tomorrow.time, order.dateSchedule)
    }
}
