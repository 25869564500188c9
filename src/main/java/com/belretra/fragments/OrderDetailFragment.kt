/*
 * Shows one order's confirmation details. The order is fetched by the id in its arguments, and its
 * state, costs, items, schedule and address are filled in. A countdown then runs to the order's
 * expected time. When it ends, a dialog offers either more minutes or a call to the store, and
 * either choice starts a new countdown. reloadOrder later refreshes only the state label and
 * closes the screen once the order reaches deliveredStateId. A failed fetch or a tap on done also
 * leaves the screen through popBackStack.
 */
package com.belretra.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belretra.BelretraApp
import com.belretra.activity.MainActivity
import com.belretra.activity.OngoingOrdersActivity
import com.belretra.activity.openOrderRating
import com.belretra.activity.popBackStack
import com.belretra.analytics.Analytics
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.cart.formatPrice
import com.belretra.model.parse.Order
import com.belretra.view.CartItemView
import com.belretra.view.DeliveryCostView
import com.belretra.view.hideView
import com.belretra.view.showView
import com.belretra.view.tintDrawable
import com.inoutdelivery.superpet.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

class OrderDetailFragment : Fragment() {

    /**
     * Holds the only running countdown so that onDestroy can cancel it and no timeout dialog opens
     * after the fragment is gone.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Each view is looked up on first read from rootView and cached. Reading one before
     * onViewCreated sets rootView makes the cast fail on null.
     */
    val name by lazy { rootView?.findViewById<View>(R.id.name) as TextView }
    val phone by lazy { rootView?.findViewById<View>(R.id.phone) as TextView }
    val address by lazy { rootView?.findViewById<View>(R.id.address) as TextView }
    val order_total by lazy { rootView?.findViewById<View>(R.id.order_total) as TextView }
    val time by lazy { rootView?.findViewById<View>(R.id.time) as TextView }
    val descount by lazy { rootView?.findViewById<View>(R.id.descount) as TextView }
    val deliveryTime by lazy { rootView?.findViewById<View>(R.id.delivery_time) as TextView }
    val TypeService by lazy { rootView?.findViewById<View>(R.id.type_buy) as TextView }
    val done by lazy { rootView?.findViewById<View>(R.id.done) as Button }
    val products_container by lazy { rootView?.findViewById<View>(R.id.products_container) as LinearLayout }
    val orderState by lazy { rootView?.findViewById<View>(R.id.order_state) as TextView }
    val orderAlreadyArrived by lazy { rootView?.findViewById<View>(R.id.order_already_arrived) }
    val deliveryCostView by lazy { rootView?.findViewById<View>(R.id.delivery_cost_view) as DeliveryCostView }
    val loading by lazy { rootView?.findViewById<View>(R.id.loading) }

    val contentDescount by lazy { rootView?.findViewById<View>(R.id.content_descount) }

    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Uses the default locale; h is the 1 to 12 hour, printed next to the AM/PM marker.
     */
    private val dateFormat = SimpleDateFormat("E, dd MMM yyyy h:mm aa")

    var mOrder: Order? = null
    var rootView: View? = null
        private set

    /**
     * Returns null when no inflater is passed, and Android then skips onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_order_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assumes arguments exist and carry orderIdKey.
        Analytics.trackEvent(Analytics.EventNames.orderConfirmationScreen, mapOf(Analytics.PropertyNames.orderId to arguments.getString(orderIdKey)))
        // Must be set before the tint calls below, which are the first reads of the lazy view
        // fields.
        rootView = view
        tintDrawable(context, name.compoundDrawables[0], R.color.order_confirmation_icon_tint)
        tintDrawable(context, phone.compoundDrawables[0], R.color.order_confirmation_icon_tint)
        tintDrawable(context, address.compoundDrawables[0], R.color.order_confirmation_icon_tint)
        tintDrawable(context, time.compoundDrawables[0], R.color.order_confirmation_icon_tint)
        done.setOnClickListener {
            (activity as AppCompatActivity).popBackStack()
        }


        // Does nothing until an order has loaded. Otherwise it closes this screen, and in the two
        // listed host activities it opens the rating for that order's objectId.
        orderAlreadyArrived?.setOnClickListener {
            if (mOrder != null) {
                (activity as AppCompatActivity).popBackStack()
                if (activity is MainActivity || activity is OngoingOrdersActivity) {
                    activity.openOrderRating(mOrder!!.objectId)
                }
            }
        }

        // The loading view is hidden on both outcomes; on failure the error is logged and the
        // screen is left. An answer that arrives after the user left the screen is dropped.
        CloudApi.getOrder(arguments.getString(orderIdKey)) { order, e ->
            if (activity == null) return@getOrder
            loading.hideView()

            if (e == null) {
                // Stored before populateViews, which reads only mOrder.
                this.mOrder = order
                populateViews()

            } else {
                BelretraApp.instance!!.logException(e)
                (activity as AppCompatActivity).popBackStack()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    /**
     * Each call appends product rows to the container and chooses between starting the countdown
     * and showing the timeout dialog.
     */
    private fun populateViews() {
        val order = mOrder ?: return
        orderState.text = order.state?.name
        if(resources.getBoolean(R.bool.is_inCasa)){
            orderState.hideView()
        }
        // toInt truncates, and a missing point of sale or cost gives 0, which hides the cost row
        // below.
        var deliveryCost = order.pointSale?.deliveryCost?.toInt() ?: 0

        // The business can override the point of sale's delivery cost
        val businessBlockDeliveryCost = BelretraApp.instance!!.business?.blockCustomersDeliveryPrice
        // For example, with the block flag true and a serviceCost of 2500, the order uses 2500
        // whatever the point of sale charges, and a missing serviceCost gives 0.
        if (businessBlockDeliveryCost != null && businessBlockDeliveryCost == true) {
            deliveryCost = BelretraApp.instance!!.business?.serviceCost?.toInt() ?: 0
        }

        if (deliveryCost > 0) {
            deliveryCostView.visibility = View.VISIBLE
            deliveryCostView.bind(deliveryCost.formatPrice())
        } else {
            deliveryCostView.visibility = View.GONE
        }

        val discount = order.costCoupon?.toInt() ?: 0

        if (discount > 0) {
            // A coupon of 5000 shows as "-" followed by 5000 run through formatPrice. Zero or no
            // coupon hides the whole row.
            descount.text = "-" + discount.formatPrice()
            contentDescount.showView()
        } else {
            contentDescount.hideView()
        }

        addProductItems()
        val time = order.remainingTime
        // The countdown runs while any time remains; with none left the timeout dialog shows.
        if (time.first > 0 || time.second > 0) {
            startOrderTimer()
        } else {
            showTimeoutDialog()
        }


        // Adds the same delivery cost chosen above, so a total of 20000 with a cost of 3000 shows
        // 23000 before formatting.
        order_total.text = (order.total + deliveryCost).formatPrice()
        name.text = order.name
        phone.text = order.phone

        // The pickup choice comes from shared preferences, not from the order. It picks both the
        // schedule text and which address is shown.
        val pickup = BelretraApp.instance!!.preferences.getBoolean(BelretraApp.pickupKey, false)
        // calendar is read once when the fragment is built, so this shows that moment rather than
        // a time taken from the order.
        this.time.text = dateFormat.format(calendar.time).toString()

        // Falls back to 60 minutes when the cart has no store or no delivery time. It is used only
        // for unscheduled home deliveries.
        val deliveryMinutes = Cart.store?.deliveryTime?.toInt() ?: 60

        if (!pickup) {
            if (order.dateSchedule == null) {
                deliveryTime.text = "Fecha de entrega: Aproximadamente en ${deliveryMinutes.toString()} Min.."
            } else {
                deliveryTime.text = "Fecha de entrega: ${dateFormat.format(order.dateSchedule!!).toString()}"
            }
            TypeService.text = resources.getString(R.string.home_delivery)
        } else {
            if (order.datePickup == null) {
                deliveryTime.text = "Fecha para recoger: Aproximadamente en 60 Min..."
            } else {
                deliveryTime.text = "Fecha para recoger: ${dateFormat.format(order.datePickup!!).toString()}"
            }
            TypeService.text = resources.getString(R.string.pickup)
        }

        if (pickup) {
            // Pickup shows the point of sale's address, and pointSale is asserted non-null here.
            address.text = order.pointSale!!.address
        } else {
            address.text = order.consumerAddress?.address
        }
    }

    private fun showTimeoutDialog() {
        val store = mOrder?.pointSale
        // Without a point of sale no dialog appears, so no new countdown follows either.
        if (store != null) {
            // The button label is built from the point of sale's extra minutes, the same value
            // restartOrderTimer counts down.
            val extendTimeText = getString(R.string.give_more_minutes, store.deliveryExtraTime)
            val callStoreText = getString(R.string.call_us)
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.order_eta_timeout)
            builder.setPositiveButton(extendTimeText, { _, _ -> restartOrderTimer() })
            builder.setNegativeButton(callStoreText, { _, _ -> callStore() })
            builder.show()
        }
    }

    /**
     * With false, the countdown uses the order's remaining milliseconds. With true, it uses the
     * point of sale's extra minutes, so 15 gives 900000 ms. Every finish shows the timeout dialog
     * again, so extending repeats the cycle.
     */
    private fun startOrderTimer(isNotFromServerTimer: Boolean = false) {
        var milliseconds: Long
        if (!isNotFromServerTimer) {
            milliseconds = mOrder!!.getRemainingMillis()
        } else {
            milliseconds = TimeUnit.MINUTES.toMillis(mOrder!!.pointSale!!.deliveryExtraTime.toLong())
        }

        // Ticks once a second, but only onFinish acts. The new timer replaces the stored
        // reference.
        countDownTimer = object : CountDownTimer(milliseconds, TimeUnit.SECONDS.toMillis(1)) {
            override fun onFinish() {
                showTimeoutDialog()
            }

            override fun onTick(millisUntilFinished: Long) {
                if (millisUntilFinished <= 0L) {
                    this.cancel()
                }
            }
        }.start()
    }

    /**
     * Skipped when the fragment is detached, since CartItemView needs the activity as its context.
     */
    private fun addProductItems() {
        if (activity != null) {
            mOrder?.items?.forEach {
                val view = CartItemView(activity)
                // Every item view is given the container's own layout params object.
                view.layoutParams = products_container.layoutParams;
                view.bind(it)
                products_container.addView(view)
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the store phone filled in and does not place the
     * call. The extra-time countdown starts straight away.
     */
    fun callStore() {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + mOrder!!.pointSale!!.phone)
        startActivity(intent)
        startOrderTimer(true)
    }


    fun restartOrderTimer() {
        startOrderTimer(true)
    }

    companion object {
        /**
         * Argument key holding the order id that onViewCreated and reloadOrder pass to
         * CloudApi.getOrder.
         */
        val orderIdKey = "orderId"
        val deliveredStateId = "jIkEo0eBV5"
    }

    /**
     * Fetches the same order again but updates only the state label. Items, totals and the timer
     * are left as they were. A failure logs and leaves the screen, as the first load does.
     */
    fun reloadOrder() {
        CloudApi.getOrder(arguments.getString(orderIdKey)) { order, e ->
            if (activity == null) return@getOrder
            if (e == null) {
                this.mOrder = order;
                // The label is shown again even in builds where populateViews hid it.
                if (this@OrderDetailFragment.mOrder != null) {
                    orderState.showView()
                    orderState.text = this@OrderDetailFragment.mOrder!!.state?.name
                    // When the refreshed state's objectId equals deliveredStateId, the screen is
                    // closed.
                    if (this@OrderDetailFragment.mOrder!!.state?.objectId == deliveredStateId) {
                        (activity as AppCompatActivity).popBackStack()
                    }
                }
            } else {
                BelretraApp.instance!!.logException(e)
                (activity as AppCompatActivity).popBackStack()
            }
        }
    }
}
