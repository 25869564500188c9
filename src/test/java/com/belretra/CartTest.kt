/*
 * Drives the cart panel of the store's screen, which the shared `openStore` helper opens with a
 * fresh or restored cart. Products go in through the detail screen's add button, and lines come
 * out by a swipe. Totals and line texts are read from the views after the main looper has been
 * idled. `continueTo` reports where the checkout gate led: a started activity or a dialog's
 * message. `saved` polls the backend for the row whose id `Cart.preferences` keeps under the
 * store's business id. Tests share the `Cart` singleton, whose listeners and coupon `AppTest`
 * clears after each test.
 */
package com.belretra

import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.belretra.activity.LoginActivity
import com.belretra.activity.MainActivity
import com.belretra.activity.PaymentCheckoutActivity
import com.belretra.cart.Cart
import com.belretra.fragments.ProductDetailFragment
import com.belretra.model.parse.OrderItem
import com.inoutdelivery.superpet.R
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.belretra.model.parse.Cart as CartRow

/** The cart panel's lines and totals, its checkout gate, and the cart saved per store. */
class CartTest : AppTest() {

    /**
     * The detail fragment must be on top before the button is looked up, so pending transactions
     * run first. Each click adds one more unit, so `times` = 2 leaves an amount of 2.
     */
    private fun add(main: MainActivity, id: String, times: Int = 1) {
        main.addProductDetail(product(id))
        main.supportFragmentManager.executePendingTransactions()
        repeat(times) { (top(main) as ProductDetailFragment).addToCartGeneralButton!!.performClick() }
    }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    /** subtotal, delivery cost, total */
    private fun totals(main: MainActivity): List<String> {
        // Cart listeners post their updates, so the text views only hold the new sums once the
        // looper has run.
        shadowOf(main.mainLooper).idle()
        return listOf(text(main, R.id.order_cost_subtotal), text(main, R.id.delivery_cost), text(main, R.id.order_cost_total))
    }

    private fun swipe(rv: RecyclerView, text: String) {
        val row = row(rv, text)
        val t = SystemClock.uptimeMillis()
        // The gesture runs along the row's vertical centre, from x = 5 to the list's full width.
        // It takes ten moves 20 ms apart, so with a width of 1000 the moves reach 105, 205, …
        // 1005.
        val y = row.top + row.height / 2f
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, y, 0))
        for (i in 1..10) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, 5f + i * rv.width / 10f, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, rv.width.toFloat(), y, 0))
    }

    private fun continueTo(main: MainActivity): String {
        main.cartView.continueBtn.performClick()
        // `peek` leaves the intent in place for the `nextStartedActivity` below. Dismissing the
        // dialog afterwards keeps a later call from being satisfied by a stale one.
        idleUntil("the checkout gate") { shadowOf(main).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog()?.isShowing == true }
        return shadowOf(main).nextStartedActivity?.component?.className
                ?: texts(ShadowDialog.getLatestDialog()).first().also { ShadowDialog.getLatestDialog().dismiss() }
    }

    /** The store's cart row on the backend, once it satisfies [done]. */
    private fun saved(slug: String, done: (CartRow) -> Boolean): CartRow {
        var row: CartRow? = null
        idleUntil("the saved cart of $slug") {
            // The preference maps the business id to the cart row's objectId. `include("items")`
            // loads the lines so that `done` can read them, and saving is asynchronous, hence the
            // polling.
            row = Cart.preferences.getString("com.inoutdelivery.superpet.$slug", null)
                    ?.let { ParseQuery.getQuery(CartRow::class.java).include("items").get(it) }
            row?.let(done) == true
        }
        return row!!
    }

    @Test
    fun linesTotalsFeesAndTheCheckoutGate() {
        // Mundo Mascota Chapinero: delivery 3500, pickup free, minimum order 20000
        val main = openStore()
        expandCart(main)
        add(main, "prodPelota")
        // 12000 for one ball plus 3500 delivery gives 15500.
        assertEquals(listOf("$ 12.000", "$ 3.500", "$ 15.500"), totals(main))
        // No one is logged in yet, so the gate sends the user to log in.
        assertEquals(LoginActivity::class.java.name, continueTo(main))

        logInDemo()
        // 12000 is under the 20000 minimum, so a dialog refuses.
        assertEquals("Pedido mínimo de $ 20.000", continueTo(main))
        add(main, "prodHueso")
        // 12000 + 15000 = 27000, plus 3500 gives 30500, which clears the minimum.
        assertEquals(listOf("$ 27.000", "$ 3.500", "$ 30.500"), totals(main))
        assertEquals(PaymentCheckoutActivity::class.java.name, continueTo(main))

        swipe(main.cartView.cartItemsRv, "Pelota de caucho")
        idleUntil("the swiped line") { Cart.getCartItems().size == 1 }
        // Only the 15000 bone is left: 15000 + 3500 = 18500.
        assertEquals(listOf("$ 15.000", "$ 3.500", "$ 18.500"), totals(main))
        assertEquals(listOf("1", "Hueso de nylon", "$ 15.000"), texts(main.cartView.cartItemsRv).take(3))

        // In pickup mode the store's pickup cost replaces the delivery cost
        saved("mundomascota") { it.items!!.size == 1 }
        // The new screen reads pickup mode when it is created, so the flag is committed first.
        app.editor.putBoolean(BelretraApp.pickupKey, true).commit()
        val pickup = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("$ 15.000", "Gratis", "$ 15.000"), totals(pickup))
        assertEquals("Costo de recogida", text(pickup, R.id.title_delivery_cost))
    }

    @Test
    fun panelShowsItsHeaderRowUntilTappedAndAGoneScreensPanelStopsListening() {
        val main = openStore()
        add(main, "prodPelota")
        val header = main.findViewById<View>(R.id.cart_header)
        // Collapsed, the panel shows the quantity, its label and the subtotal.
        assertEquals(listOf("1", "Ver carrito", "$ 12.000"), texts(main.cartView))
        header.performClick()
        idleUntil("the cart lines") { texts(main.cartView).contains("Pelota de caucho") }
        assertTrue(texts(main.cartView).containsAll(listOf("Ocultar carrito", "$ 3.500", "Vaciar", "Continuar")))
        assertTrue(texts(main).contains("$ 15.500"))
        header.performClick()
        assertEquals(listOf("1", "Ver carrito", "$ 12.000"), texts(main.cartView))

        // This screen registers its listeners at creation and drops them when destroyed, so it
        // keeps the 12000 it showed.
        val gone = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(main.mainLooper).idle()
        gone.destroy()
        // A second ball through `Cart` directly: 2 × 12000 = 24000 on the live panel only.
        Cart.addItem(OrderItem(product("prodPelota")))
        shadowOf(main.mainLooper).idle()
        assertEquals("$ 24.000", main.cartView.priceTv.text.toString())
        assertEquals("$ 12.000", gone.get().cartView.priceTv.text.toString())

        // a panel made before the cart had loaded (as when the store opens at once after the tap) waits for the load;
        // gone before it, it is not refreshed by that load or any later one
        Cart.setReady(false)
        val early = Robolectric.buildActivity(MainActivity::class.java).setup()
        early.destroy()
        Cart.loadCart()
        idleUntil("the loaded cart") { Cart.isReady() }
        assertEquals(app.getString(R.string.loading), early.get().cartView.priceTv.text.toString())
    }

    @Test
    fun eachStoreKeepsItsSavedCart() {
        add(openStore(), "prodPelota", 2)
        // Two clicks merge into one line of amount 2, saved against the point of sale that covers
        // the default coordinates.
        assertEquals("psChapinero", saved("mundomascota") { it.items!!.map { item -> item.amount } == listOf(2) }.pointSale!!.objectId)

        add(openStore(slug = "patitas"), "prodConsulta")
        saved("patitas") { it.items!!.size == 1 }

        // `keepCart` = true keeps the saved cart, so the load restores the two balls saved earlier
        // for this store.
        val main = openStore(keepCart = true)
        expandCart(main)
        idleUntil("the restored cart") { texts(main.cartView.cartItemsRv).contains("Pelota de caucho") }
        // 2 × 12000 = 24000.
        assertEquals(listOf("2", "Pelota de caucho", "$ 24.000"), texts(main.cartView.cartItemsRv).take(3))

        // Loading it again (as a search result does) leaves the lines as they are
        var loaded = false
        // A listener signals the end of the reload; `AppTest` clears it after the test.
        Cart.loadListeners.add(object : Cart.CartLoadListener { override fun onLoaded() { loaded = true } })
        Cart.loadCart()
        idleUntil("the reloaded cart") { loaded }
        // A second load must not add the lines again, which would give 4.
        assertEquals("2", Cart.totalQuantity)
    }
}
