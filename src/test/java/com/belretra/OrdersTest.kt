/*
 * Places real orders through the static Cart and follows them in the ongoing-orders screen.
 * placeOrder signs up a fresh consumer, waits until the app has loaded that user, saves a delivery
 * address and submits one item. moveTo plays the store's part by writing the order's state over
 * the Parse REST API. The tests then open the list and drive the detail fragment, the rating
 * screen that the list starts for delivered orders, and a push broadcast, idling the Robolectric
 * main looper until the expected state appears.
 */
package com.belretra

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.belretra.activity.OngoingOrdersActivity
import com.belretra.activity.OrderRatingActivity
import com.belretra.cart.Cart
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.CustomerPointSale
import com.belretra.model.parse.Order
import com.belretra.model.parse.OrderItem
import com.belretra.model.parse.PaymentMethod
import com.belretra.model.parse.Product
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Ongoing orders, their detail and rating; a push refreshing the open detail. */
class OrdersTest : AppTest() {

    /** A new customer places one order at Mundo Mascota Chapinero through the cart. */
    private fun placeOrder(): Order {
        val consumer = newConsumer("pedidos${System.nanoTime()}@superpet.local")
        // The empty callback is enough, because the wait below watches currentUserData until it
        // holds the new consumer that the order must belong to.
        app.fetchUserData { }
        idleUntil("the consumer") { BelretraApp.currentUserData?.objectId == consumer.objectId }
        Cart.deliveryAddress = ConsumerAddress().apply {
            address = "Calle 45 #13-20, Bogotá, Colombia"; this.consumer = consumer; location = ParseGeoPoint(4.63, -74.07)
            // The address is saved before submitting, so the order points at a stored address.
            save()
        }
        // The store is fetched synchronously, while the payment method is only a pointer by id.
        Cart.store = ParseQuery.getQuery(CustomerPointSale::class.java).get("psChapinero")
        Cart.paymentMethod = ParseObject.createWithoutData(PaymentMethod::class.java, "pmEfectivo")
        Cart.addItem(OrderItem(ParseQuery.getQuery(Product::class.java).get("prodPelota")))
        var placed: Order? = null
        // A null order rethrows the submit error as an AssertionError, so a failed submit shows
        // its cause.
        Cart.submitOrder { order, e -> placed = order ?: throw AssertionError(e) }
        idleUntil("the order") { placed != null }
        return placed!!
    }

    /** The store's side: moves the order to [state] with the backend's master key. */
    private fun moveTo(order: Order, state: String) {
        // A REST update on the Order class that sends the master key header, so the change does
        // not depend on the signed-in user's access.
        val http = URL(app.getString(R.string.parse_server_url) + "classes/Order/" + order.objectId).openConnection() as HttpURLConnection
        http.requestMethod = "PUT"
        http.doOutput = true
        http.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_app_id))
        http.setRequestProperty("X-Parse-Master-Key", "superpet-master")
        http.setRequestProperty("Content-Type", "application/json")
        // The body sets state to a Parse pointer object, with __type Pointer plus class and id,
        // which is the form the REST API uses for relations.
        http.outputStream.use { it.write("""{"state":{"__type":"Pointer","className":"OrderState","objectId":"$state"}}""".toByteArray()) }
        // Any status other than 200 fails the test here, before the app is asked to react.
        assertEquals(200, http.responseCode)
    }

    private fun openDetail(order: Order): OngoingOrdersActivity {
        val screen = Robolectric.buildActivity(OngoingOrdersActivity::class.java).setup().get()
        idleUntil("the ongoing order") { texts(screen).contains("Mundo Mascota") }
        // Exactly one ongoing order is expected, the one just placed, since each consumer is new.
        assertEquals(listOf(order.objectId), screen.ordersAdapter.items.map { it.objectId })
        screen.ordersRv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The detail fragment loads its order asynchronously; mOrder being set means the order has
        // arrived.
        idleUntil("the order detail") { screen.detailsFragment?.mOrder != null }
        return screen
    }

    @Test
    fun placedOrderShowsInOngoingOrdersWithItsCountdown() {
        val detail = openDetail(placeOrder()).detailsFragment!!
        assertEquals("Recibido", detail.orderState.text)
        // the countdown to the store's 45 minutes runs behind the delivery text, which it leaves as it is
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("Fecha de entrega: Aproximadamente en 45 Min..", detail.deliveryTime.text.toString())
        assertNull(ShadowDialog.getLatestDialog())
        // 46 minutes passes the 45-minute estimate by one minute, which is when the timeout dialog
        // is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(46))
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(detail.getString(R.string.order_eta_timeout)))
    }

    @Test
    fun deliveredOrderIsRatedAndALowScoreNeedsAComment() {
        val order = placeOrder()
        moveTo(order, "jIkEo0eBV5") // Entregado
        val list = Robolectric.buildActivity(OngoingOrdersActivity::class.java).setup().get()
        // Once the list sees the delivered order, it starts the rating screen by itself; peek
        // leaves the intent in place for follow.
        idleUntil("the rating screen") { shadowOf(list).peekNextStartedActivity() != null }
        val rating = follow(list, OrderRatingActivity::class.java)

        // A score of two with no comment is refused with a toast, and the screen stays open.
        rating.selectTwo.performClick()
        rating.qualify.performClick()
        assertEquals(rating.getString(R.string.please_leave_a_comment), ShadowToast.getTextOfLatestToast())
        assertFalse(rating.isFinishing)

        rating.comment.text = "Llegó frío"
        rating.qualify.performClick()
        idleUntil("the rating") { rating.isFinishing }
        // Refetching reads the score and comment that the rating screen saved on the server.
        order.fetch<Order>()
        assertEquals(2, order.getInt("score"))
        assertEquals("Llegó frío", order.getString("commentScore"))
    }

    @Test
    fun backFromTheRatingReopensItOnce() {
        moveTo(placeOrder(), "jIkEo0eBV5") // Entregado
        val screen = Robolectric.buildActivity(OngoingOrdersActivity::class.java).setup()
        val list = screen.get()
        idleUntil("the rating screen") { shadowOf(list).peekNextStartedActivity() != null }
        val rating = shadowOf(list).nextStartedActivity
        screen.pause()
        // Returning a cancelled result while the list is paused stands in for backing out of the
        // rating screen.
        shadowOf(list).receiveResult(rating, Activity.RESULT_CANCELED, null)
        screen.resume()
        settle(5000)   // both reloads
        // After both reloads, exactly one new rating screen has been started; the second read
        // finds nothing more.
        assertEquals(OrderRatingActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertNull(shadowOf(list).nextStartedActivity)
    }

    @Test
    fun pushRefreshesTheOpenOrderDetail() {
        val order = placeOrder()
        val detail = openDetail(order).detailsFragment!!
        moveTo(order, "OsEnCamino")
        // The broadcast uses the action and extra that the Parse push receiver reads; orderId
        // names the order whose detail should refresh.
        app.sendBroadcast(Intent("com.parse.push.intent.RECEIVE").setPackage(app.packageName)
                .putExtra("com.parse.Data", """{"alert":"Tu pedido va en camino","orderId":"${order.objectId}"}"""))
        idleUntil("the refreshed state") { detail.orderState.text == "En camino" }
    }

    @Test
    fun leavingTheDetailBeforeTheOrderArrivesKeepsTheList() {
        placeOrder()
        val screen = Robolectric.buildActivity(OngoingOrdersActivity::class.java).setup().get()
        idleUntil("the ongoing order") { texts(screen).contains("Mundo Mascota") }
        screen.ordersRv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Commits the detail fragment now, so that back pops it while its order is still loading.
        screen.supportFragmentManager.executePendingTransactions()
        screen.onBackPressed()   // before the order has arrived
        settle()
        // The list still shows the order after the late load has had time to land.
        assertTrue(texts(screen).contains("Mundo Mascota"))
    }
}
