/*
 * Checkout screen that loads the shared Cart state into its views, lets the user change the
 * address, payment method, coupon and delivery slot, and then submits the order. onCreate wires
 * the click listeners and bindCartInfo fills the views; bindCartInfo runs again in onStart so
 * changes made on other screens appear on return. In the date dialog, populateTimeSlots fetches
 * the store's schedule for isoDate, and choosing a slot sets timeString. The fields year, month,
 * day, selectedCalendar and isoDate must describe the same day, since each of them feeds a
 * different part of that lookup. Confirming runs applyPromoCode, then validateAndSubmit, then for
 * delivery a coverage check, and finally placeOrder, which calls Cart.submitOrder and returns the
 * new order id as the activity result.
 */
package com.belretra.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.belretra.BelretraApp
import com.belretra.adapter.TimesAdapter
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.cart.formatPrice
import com.belretra.fragments.OrderDetailFragment
import com.belretra.fragments.PromoCodeDialog
import com.belretra.imageloader.ImageLoaderManager
import com.belretra.view.hideView
import com.belretra.view.showView
import com.belretra.view.tintDrawable
import com.inoutdelivery.superpet.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own beyond these views and fields; everything it submits is read from and
 * written back to the Cart object.
 */
class PaymentCheckoutActivity : BaseActivity() {
    /**
     * Each view is looked up on first access and then cached by lazy, so these must first be read
     * after setContentView in onCreate.
     */
    val toolbar by lazy { findViewById<View>(R.id.toolbar) as Toolbar }
    val addressContainer by lazy { findViewById<View>(R.id.content_address) }
    val paymentContainer by lazy { findViewById<View>(R.id.content_pay_method) }
    val promoCodeContainer by lazy { findViewById<View>(R.id.content_promo_code) }
    val dateContainer by lazy { findViewById<View>(R.id.content_date) }
    val confirmOrder by lazy { findViewById<View>(R.id.button_confirm) }
    val map by lazy { findViewById<View>(R.id.map_image) as ImageView }
    val nameSite by lazy { findViewById<View>(R.id.name_site) as TextView }
    val address by lazy { findViewById<View>(R.id.address_site) as TextView }
    val payMethod by lazy { findViewById<View>(R.id.pay_method) as TextView }
    val promoCode by lazy { findViewById<View>(R.id.promotion_code) as TextView }
    val comment by lazy { findViewById<View>(R.id.comment) as EditText }
    val mDate by lazy { findViewById<View>(R.id.date) as TextView }
    val discountView by lazy { findViewById<View>(R.id.delivery_discount_view) }
    val mSubtotal by lazy { findViewById<View>(R.id.delivery_subtotal) as TextView }
    val mDeliveryCost by lazy { findViewById<View>(R.id.delivery_cost) as TextView }
    val mTitleDeliveryCost by lazy { findViewById<View>(R.id.title_delivery_cost) as TextView }
    val mDiscount by lazy { findViewById<View>(R.id.delivery_discount) as TextView }
    val mTotalCost by lazy { findViewById<View>(R.id.delivery_total_cost) as TextView }

    /**
     * selectedCalendar is the day picked in the date dialog, and its time of day stays at the
     * moment of creation. todayCalendar is captured once when the activity is created and serves
     * both as the picker's minimum date and as the reference day for isToday.
     */
    val selectedCalendar: Calendar = Calendar.getInstance()
    val todayCalendar: Calendar = Calendar.getInstance()
    /**
     * Uses the default locale. Its string form in isoDate is what getSchedules receives and what
     * populateTimeSlots parses back into a Date.
     */
    val isoDateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Uses the 12-hour "hh" with an "aa" marker to match the interval strings stored in
     * timeString, whose markers are the English AM and PM whatever the device's language.
     */
    private val dateTimeFormat = SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.US)
    /**
     * Formats the date half of timeString, so it must stay consistent with the first part of
     * dateTimeFormat's pattern.
     */
    val dayMonthYearFormat = SimpleDateFormat("dd-MM-yyyy")
    var isoDate = ""
    /**
     * null means no concrete slot is chosen, which covers both "immediately" and the case where no
     * slot was picked at all.
     */
    var timeString: String? = ""
    /**
     * Start at today's values. month is zero-based as in Calendar, and the DatePicker callback
     * updates all three fields.
     */
    var year = selectedCalendar.get(Calendar.YEAR)
    var month = selectedCalendar.get(Calendar.MONTH)
    var day = selectedCalendar.get(Calendar.DAY_OF_MONTH)
    var isPickupMode = false
    /**
     * Minutes shown next to the "immediately" label; onCreate replaces the value from the store.
     */
    var preparationMinutes = 60


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_checkout)
        setupToolbar()
        setupMap()
        // Falls back to 60 when deliveryTime is missing, zero or negative. For example, 0 becomes
        // 60, while 45 stays 45.
        preparationMinutes = Cart.store?.deliveryTime?.toInt() ?: 0
        if (preparationMinutes <= 0) preparationMinutes = 60
        // The first schedule lookup therefore targets today.
        isoDate = isoDateFormat.format(selectedCalendar.time)
        if (resources.getBoolean(R.bool.show_date_inmediate)) {
            // Produces, for example, the immediately label followed by "(45 Min Apr...)" when the
            // store's deliveryTime is 45.
            mDate.text = resources.getString(R.string.immediately) + "(" + preparationMinutes + " Min Apr...)"
        }
        // Starts with no slot, so submitting without choosing one only passes when
        // show_date_inmediate is true.
        timeString = null
        // Pickup mode decides which place is shown, which cost row is computed, and whether a
        // coverage check runs before submission.
        isPickupMode = BelretraApp.instance!!.preferences.getBoolean(BelretraApp.pickupKey, false)
        // Changing the address only applies to delivery; in pickup mode a tap does nothing.
        addressContainer!!.setOnClickListener {
            if (!isPickupMode) {
                val i = Intent(this, ConsumerAddressesActivity::class.java)
                i.putExtra("fromCart", false)
                startActivity(i)
            }
        }
        paymentContainer!!.setOnClickListener {
            try {
                val i = Intent(this, PaymentMethodsActivity::class.java)
                startActivity(i)
                // startActivity returns before the new activity is created, so the flag is already
                // false when PaymentMethodsActivity starts.
                PaymentMethodsActivity.skipLoad = false
            } catch (e: Exception) {
                Log.i("e:PaymentMethods", e.toString())
            }
        }
        promoCodeContainer!!.setOnClickListener { openPromoDialog() }
        // Without this flag the date row gets no listener, and timeString stays null for the whole
        // session.
        if (resources.getBoolean(R.bool.select_delivery_date)) {
            dateContainer!!.setOnClickListener {
                // A new dialog is built on every tap. It is displayed from the schedule callback,
                // not here, so it appears only once slots have loaded or failed.
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_payment_date)
                dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val listTimes = dialog.findViewById<View>(R.id.listTimes) as ListView
                val dates = dialog.findViewById<View>(R.id.dates_Picker) as DatePicker
                val today = dialog.findViewById<View>(R.id.content_today)
                val noSchedule = dialog.findViewById<View>(R.id.no_schedule)
                val indicator = dialog.findViewById<View>(R.id.arrow_indicator) as ImageView
                // 0 while the time list is shown, 1 while the date picker is shown
                var showTimes = 0
                populateTimeSlots(listTimes, dialog)
                // Tapping the header toggles between the slot list and the date picker, and
                // showTimes records which one is visible.
                today.setOnClickListener {
                    if (showTimes == 0) {
                        indicator.rotation = 180f
                        showTimes = 1
                        hideView(listTimes)
                        showView(dates)
                        hideView(noSchedule)
                        // Stops the picker from offering days before the activity's creation day.
                        dates.minDate = todayCalendar.timeInMillis
                        // The change listener fires on each day picked. It updates the shared date
                        // fields, switches back to the list and reloads slots for the new isoDate.
                        dates.init(year, month, day) { _, newYear, newMonth, newDay ->
                            year = newYear
                            day = newDay
                            month = newMonth
                            // This is Calendar.set(year, month, day); the hour and minute of
                            // selectedCalendar are left unchanged.
                            selectedCalendar[newYear, newMonth] = newDay
                            isoDate = isoDateFormat.format(selectedCalendar.time)
                            indicator.rotation = 0f
                            showTimes = 0
                            hideView(dates)
                            showView(listTimes)
                            populateTimeSlots(listTimes, dialog)
                        }
                    } else {
                        indicator.rotation = 0f
                        showTimes = 0
                        hideView(dates)
                        showView(listTimes)
                        populateTimeSlots(listTimes, dialog)
                    }
                }
            }
        }
        // Starts the submission chain. Nothing is sent until the coupon check, if there is one,
        // has answered.
        confirmOrder!!.setOnClickListener { applyPromoCode() }
        // This also runs in onStart on first launch, so the views are filled twice when the
        // activity opens.
        bindCartInfo()
    }

    override fun onStart() {
        super.onStart()
        bindCartInfo()
    }

    fun bindCartInfo() {
        // In pickup mode the store's name and address are shown. In delivery mode blank fields of
        // the address leave the previous text in place, and without an address nothing changes.
        if (isPickupMode) {
            val pos = Cart.store!!
            nameSite.text = pos.name
            address.text = pos.address
        } else if (Cart.deliveryAddress != null) {
            val deliveryAddress = Cart.deliveryAddress!!
            if (deliveryAddress.description != null && deliveryAddress.description != "") {
                nameSite.text = deliveryAddress.description
            }
            if (deliveryAddress.address != null && deliveryAddress.address != "") {
                address.text = deliveryAddress.address
            }
        }
        try {
            if (Cart.paymentMethod != null) {
                val paymentMethod = Cart.paymentMethod!!
                if (paymentMethod.name != "") {
                    payMethod.text = paymentMethod.name
                    // Only the displayed label changes; Cart.paymentMethod keeps its name.
                    if (resources.getBoolean(R.bool.is_inCasa) && payMethod.text.contains("Datáfono")) {
                        payMethod.text = "Transferencia bancaria"
                    }
                }
            }
        } catch (e: Exception) {
            // A failure while reading the payment method clears it, so submission stops at the
            // missing-fields check.
            Cart.paymentMethod = null
        }

        // An empty or null coupon leaves whatever text the view already holds.
        if (Cart.couponCode != null && Cart.couponCode != "") {
            promoCode.text = Cart.couponCode
        }
        // The note field is only filled when a note exists, so typed text is not cleared.
        if (Cart.orderNote != null && Cart.orderNote != "") {
            comment.setText(Cart.orderNote)
        }
        updateTotals()
    }

    /**
     * The total is Cart.total plus Cart.deliveryFee, minus a positive coupon discount. For
     * example, 50000 + 5000 − 8000 shows 47000. The delivery cost row is computed separately from
     * the store and business settings and is not added to the total here.
     */
    fun updateTotals() {
        val business = BelretraApp.instance!!.business
        mSubtotal.text = formatPrice(Cart.subtotal)
        mTotalCost.text = formatPrice(Cart.total + Cart.deliveryFee)
        var deliveryCostValue = 0
        if (!isPickupMode) {
            mTitleDeliveryCost.text = resources.getString(R.string.delivery_cost)
            deliveryCostValue = Cart.store!!.deliveryCost?.toInt() ?: 0
            // When the business blocks customer delivery prices, serviceCost replaces the store's
            // cost and must then be non-null.
            if (business?.blockCustomersDeliveryPrice == true) {
                deliveryCostValue = business.serviceCost!!.toInt()
            }
        } else {
            deliveryCostValue = Cart.store!!.deliveryCostPickup?.toInt() ?: 0
            mTitleDeliveryCost.text = resources.getString(R.string.pickup_cost)
        }
        mDeliveryCost.text = formatPrice(deliveryCostValue)
        // A zero or negative cost is shown as the "free" string in the discount colour.
        if (deliveryCostValue <= 0) {
            mDeliveryCost.text = resources.getString(R.string.free)
            mDeliveryCost.setTextColor(resources.getColor(R.color.cart_discount))
        }
        val discount = Cart.couponDiscount
        if (discount != null && discount > 0) {
            mDiscount.text = "-" + formatPrice(discount)
            mTotalCost.text = formatPrice(Cart.total + Cart.deliveryFee - discount)
            showView(discountView)
        } else {
            hideView(discountView)
        }
    }

    fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back)
        toolbar.title = resources.getString(R.string.payment_checkout)
        toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text_color))
        if (resources.getBoolean(R.bool.custom_back_navigation_icon)) {
            // navigationIcon is non-null here because setNavigationIcon was called above.
            tintDrawable(this, toolbar.navigationIcon!!, R.color.toolbar_back_navigation_icon_color)
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Sizes the static map to the screen width minus a margin on each side, then requests it in
     * density-independent units. For example, a 1080 px screen with a 16 px margin at density 3
     * gives 1048 px, which is requested as 349.
     */
    fun setupMap() {
        val containerMargin = resources.getDimension(R.dimen.small_space).toInt()
        val width = getScreenWidth() - containerMargin * 2
        val density = resources.displayMetrics.density
        val height = resources.getDimension(R.dimen.out_coverage_item_height).toInt()
        map.layoutParams.width = width
        showView(loading)
        // Requires Cart.store and its location to be set before this screen opens.
        val cov = Cart.store!!.coverageEncode
        val lat = Cart.store!!.location!!.latitude
        val lng = Cart.store!!.location!!.longitude
        val dim = resources.getString(R.string.dimens_format, (width / density).toInt().toString(), (height / density).toInt().toString())
        val url = buildStaticMapUrl(cov, lat, lng, dim).toString()
        ImageLoaderManager.displayImage(url, map, ImageLoaderManager.createDisplayImageOptions()!!)
    }

    /**
     * Sets the dialog header for the selected day, fetches that day's schedule and fills the list
     * with selectable slots. Today's slots are filtered against the current time plus the
     * preparation time.
     */
    fun populateTimeSlots(list: ListView, mDialog: Dialog) {
        val times = ArrayList<String>()
        var i = 0
        val text = mDialog.findViewById<View>(R.id.text_today) as TextView
        val selectedDate = isoDateFormat.parse(isoDate)
        val weekdayName = DateFormat.format("EEEE", selectedDate) as String
        val monthName = DateFormat.format("MMM", selectedDate) as String
        if (isToday()) {
            text.text = resources.getString(R.string.today)
        } else {
            text.text = "$weekdayName, $day de $monthName"
        }
        // Unlike preparationMinutes, this falls back to 60 only when deliveryTime is missing. A
        // deliveryTime of 0 gives 0 minutes here.
        val prepTime = Cart.store?.deliveryTime?.toInt() ?: 60
        showView(loading)
        val storeId = Cart.store!!.objectId
        CloudApi.getSchedules(storeId, isoDate) { responseData, cloudError ->
            hideView(loading)
            // On failure the list and timeString are cleared and the no-schedule message is shown,
            // but the dialog still opens.
            if (responseData == null || cloudError != null) {
                timeString = null
                list.adapter = null
                showView(mDialog.findViewById(R.id.no_schedule))
                mDialog.show()
            } else {
                // The response is expected to hold "ranges", a list of maps whose "intervals"
                // lists contain strings shaped like "hh:mm:ss AM".
                val ranges = responseData["ranges"] as ArrayList<HashMap<String, Any>?>
                for (range in ranges) {
                    val intervals = range!!["intervals"] as ArrayList<String>
                    for (interval in intervals) {
                        if (isToday()) {
                            // i is 0 only before the first entry is added, so "immediately" is
                            // inserted at most once and always at the top. It needs at least one
                            // interval, the flag, and an open store.
                            if (i == 0 && resources.getBoolean(R.bool.show_date_inmediate) && !isStoreClosed()) {
                                times.add(resources.getString(R.string.immediately))
                                i++
                            }
                            // Today only offers slots that start after now plus the preparation time
                            val timeParts = interval.split(" ")[0].split(":")
                            val hourOfDay = Integer.parseInt(timeParts[0])
                            val minute = Integer.parseInt(timeParts[1])
                            val second = Integer.parseInt(timeParts[2])
                            // Converts to 24-hour time: "12:30:00 PM" gives 12, "12:15:00 AM"
                            // gives 0, and "08:00:00 PM" gives 20.
                            val hour24 = if (interval.split(" ")[1] == "PM") hourOfDay % 12 + 12 else hourOfDay % 12
                            val intervalCalendar = Calendar.getInstance()
                            // This is Calendar.set(year, month, day, hour, minute, second) on the
                            // selected day; the milliseconds remain those of now.
                            intervalCalendar[selectedCalendar[Calendar.YEAR], selectedCalendar[Calendar.MONTH], selectedCalendar[Calendar.DAY_OF_MONTH], hour24, minute] = second
                            val currentCalendar = Calendar.getInstance()
                            // Calendar is lenient, so the minutes roll into hours. At 14:50 with
                            // 45 minutes of preparation, the threshold becomes 15:35, so a 15:30
                            // slot is dropped and 16:00 is kept.
                            currentCalendar.set(Calendar.MINUTE, currentCalendar.get(Calendar.MINUTE) + prepTime)
                            if (intervalCalendar.compareTo(currentCalendar) > 0) {
                                times.add(interval)
                                i++
                            }
                        } else {
                            // Slots on other days are all offered without filtering.
                            times.add(interval)
                            i++
                        }
                    }
                }
                if (times.size > 0) {
                    list.adapter = TimesAdapter(this, times)
                    // Choosing "immediately" clears timeString. Any other slot becomes "dd-MM-yyyy
                    // hh:mm:ss aa", which dateTimeFormat parses at submission.
                    list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                        var dateText = times[position]
                        if (times[position] == resources.getString(R.string.immediately)) {
                            dateText = times[position] + "(" + preparationMinutes + " Min Apr...)"
                            timeString = null
                        } else {
                            timeString = "${dayMonthYearFormat.format(selectedCalendar.time)} ${times[position]}"
                        }
                        // For any day other than today, the label names the weekday, day and month
                        // before the slot.
                        if (!isToday()) {
                            dateText = "$weekdayName, $day de $monthName ${times[position]}"
                        }
                        mDate.text = dateText
                        mDialog.dismiss()
                    }
                    hideView(mDialog.findViewById(R.id.no_schedule))
                } else {
                    timeString = null
                    list.adapter = null
                    showView(mDialog.findViewById(R.id.no_schedule))
                }
                mDialog.show()
            }
        }
    }

    /**
     * Compares the picked fields against the creation day, not the live clock.
     */
    fun isToday()= year == todayCalendar.get(Calendar.YEAR) && month == todayCalendar.get(Calendar.MONTH) && day == todayCalendar.get(Calendar.DAY_OF_MONTH)

    /**
     * The accept listener only shows the code and recomputes totals. The code itself is checked
     * with the server in applyPromoCode on confirm.
     */
    fun openPromoDialog() {
        val dialogFragment = PromoCodeDialog()
        dialogFragment.show(supportFragmentManager, "PromoCodeDialogFragment")
        dialogFragment.setOnAcceptListener(object : PromoCodeDialog.OnAcceptListener {
            override fun onAccept(cupon: String) {
                promoCode.text = cupon
                updateTotals()
            }
        })
    }

    fun applyPromoCode() {
        // The stored business id, or the package name when none is stored, is used as the key for
        // reading the cart id; the cart id is null when that key is absent.
        val cartId = Cart.preferences.getString(BelretraApp.instance!!.preferences.getString(BelretraApp.businessIdKey, BelretraApp.instance!!.packageName), null)
        // An empty note field keeps any earlier Cart.orderNote.
        if (comment.text.toString() != "") {
            Cart.orderNote = comment.text.toString()
        }
        // Entered coupon text is validated with the server before submitting. Without it,
        // submission starts directly.
        if (promoCode.text != "") {
            val storeId = Cart.store!!.objectId
            val coupon = promoCode.text.toString()
            val userId = BelretraApp.consumer!!.objectId
            CloudApi.validateCoupon(storeId, coupon, cartId, userId) { discount, cloudError ->
                if (discount == null) {
                    Cart.couponDiscount = 0
                    Cart.couponCode = null
                    Toast.makeText(this, cloudError?.message, Toast.LENGTH_SHORT).show()
                } else {
                    // Stored in Cart.couponDiscount, which updateTotals subtracts as the discount.
                    Cart.couponDiscount = discount["totalDiscount"] as Int
                    Cart.couponCode = promoCode.text.toString()
                }
                validateAndSubmit()
            }
        } else {
            validateAndSubmit()
        }
    }

    /**
     * Checks run in order and the first failure shows a toast and returns. A delivery needs an
     * address, a slot is required unless the immediate option is enabled, a payment method is
     * required, and online payment also needs a card.
     */
    fun validateAndSubmit() {
        if (!isPickupMode && Cart.deliveryAddress == null) {
            Toast.makeText(this, "Faltan campos por seleccionar", Toast.LENGTH_SHORT).show()
            return
        }
        if (timeString == null && !resources.getBoolean(R.bool.show_date_inmediate)) {
            Toast.makeText(this, "Selecciona una fecha de entrega disponible", Toast.LENGTH_SHORT).show()
            return
        }
        if (Cart.paymentMethod == null) {
            Toast.makeText(this, "Faltan campos por seleccionar", Toast.LENGTH_SHORT).show()
            return
        }
        if (Cart.paymentMethod!!.isOnlinePayment && Cart.creditCard == null) {
            Toast.makeText(this, "Seleccione un método de pago correcto", Toast.LENGTH_SHORT).show()
            return
        }

        var scheduleDate: Date? = null
        try {
            // A slot that does not parse stops the order. Without a slot, pickup orders get now
            // plus deliveryTime (0 when missing), and delivery orders keep null.
            if (timeString != null) {
                scheduleDate = dateTimeFormat.parse(timeString)
            } else if (isPickupMode) {
                val cal = Calendar.getInstance()
                val minuts = cal[Calendar.MINUTE]
                val deliveryTime = Cart.store?.deliveryTime?.toInt() ?: 0
                // Leniency carries overflow into the hour: minute 50 plus 30 gives 80, which
                // becomes 20 minutes past the next hour.
                cal[Calendar.MINUTE] = deliveryTime + minuts
                scheduleDate = cal.time
            }
        } catch (e: ParseException) {
            e.printStackTrace()
            Toast.makeText(this, "Selecciona una fecha de entrega disponible", Toast.LENGTH_SHORT).show()
            return
        }

        // Delivery orders store the slot in Cart.scheduleDate and must pass the coverage check at
        // the address coordinates. Pickup orders store it in Cart.pickupDate and go straight to
        // placeOrder.
        showView(loading)
        if (!isPickupMode) {
            Cart.scheduleDate = scheduleDate
            val latitude = Cart.deliveryAddress!!.location!!.latitude
            CloudApi.isInsideCoverage(latitude, Cart.deliveryAddress!!.location!!.longitude) { covered ->
                if (!covered!!) {
                    hideView(loading)
                    Toast.makeText(this, resources.getString(R.string.address_no_coverage), Toast.LENGTH_SHORT).show()
                } else {
                    placeOrder()
                }
            }
        } else {
            Cart.pickupDate = scheduleDate
            placeOrder()
        }
    }

    /**
     * Pickup counts as closed when isOpenForPickup is false, delivery when isOpen is false.
     */
    fun isStoreClosed(): Boolean {
        val store = Cart.store!!
        if (isPickupMode) {
            // In pickup mode isOpenForPickup must be non-null.
            if (!store.isOpenForPickup!!) {
                return true
            }
        } else {
            if (!store.isOpen) {
                return true
            }
        }
        return false
    }

    fun placeOrder() {
        // A closed store blocks only immediate orders, where timeString is null; orders with a
        // chosen slot are submitted even while it is closed.
        if (timeString == null && isStoreClosed()) {
            hideView(loading)
            Toast.makeText(this, "El punto de venta está cerrado", Toast.LENGTH_SHORT).show()
        } else {
            // On success the order id goes back to the caller as RESULT_OK and the screen closes.
            // On failure the error is logged and shown, and the screen stays open.
            Cart.submitOrder { order, cloudError ->
                hideView(loading)
                if (cloudError == null) {
                    val intent = Intent()
                    intent.putExtra(OrderDetailFragment.orderIdKey, order?.objectId)
                    setResult(AppCompatActivity.RESULT_OK, intent)
                    finish()
                } else {
                    BelretraApp.instance!!.logException(cloudError)
                    Toast.makeText(this, cloudError.message!!, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
