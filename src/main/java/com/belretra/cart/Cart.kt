/*
 * Keeps the shopper's cart lines and checkout choices in one process-wide object and mirrors them
 * into a Parse cart held in `order`. The address, payment, note, coupon, discount, date and store
 * setters copy each value into that order. `addItem` and `removeItem` change the lines, tell the
 * change listeners, then save the Parse cart; a successful save stores its objectId in
 * preferences. On first use, `loadCart` fetches the cart under that saved id, or starts a blank
 * one, then notifies the load listeners and sets `ready`. `submitOrder` builds an `Order` from the
 * current state; on success it clears the cart and starts a new Parse cart.
 */
package com.belretra.cart

import com.belretra.BelretraApp
import com.belretra.getDefaultPreferences
import com.belretra.putString
import com.belretra.analytics.Analytics
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.CreditCard
import com.belretra.model.parse.CustomerPointSale
import com.belretra.model.parse.OrderItem
import com.belretra.model.parse.OrderItemModifier
import com.belretra.model.parse.OrderItemModifierGroup
import com.belretra.model.parse.PaymentMethod
import com.belretra.model.parse.Product
import com.belretra.model.parse.Cart as ParseCart
import com.belretra.model.parse.Order
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.SaveCallback
import android.content.SharedPreferences
import android.util.Log
import java.text.DecimalFormat
import java.util.Date

object Cart {
    /**
     * Set in init. The saved cart id lives here, while the key naming it is read from
     * `BelretraApp.instance!!.preferences`.
     */
    @get:JvmName("preferences") lateinit var preferences: SharedPreferences
    /**
     * Called once per load attempt, whether it succeeds or fails. Listeners are never removed from
     * this list.
     */
    @get:JvmName("loadListeners") val loadListeners = arrayListOf<CartLoadListener>()
    /**
     * Becomes true only after a load attempt finishes, whether or not it succeeded.
     */
    private var ready = false
    /**
     * Maps a product objectId to its price. When this is null, or the product is missing,
     * `getProductPrice` falls back to `priceDefault`. `clear()` resets it.
     */
    @set:JvmName("productPrices") var productPrices: HashMap<String, Int>? = null
    @get:JvmName("creditCard") @set:JvmName("creditCard") var creditCard: CreditCard? = null
    private val changeListeners: MutableList<CartChangeListener> = ArrayList()
    /**
     * `clear()` swaps in a new list rather than emptying this one, so a list obtained earlier from
     * `getCartItems()` keeps the old lines.
     */
    private var cartItems = arrayListOf<OrderItem>()
    private val addressListeners = arrayListOf<AddressListener>()
    @get:JvmName("order") @set:JvmName("order") lateinit var order: ParseCart
    @get:JvmName("deviceAddress") @set:JvmName("deviceAddress") var deviceAddress: ConsumerAddress? = null
    @get:JvmName("marketPlaceEmail") @set:JvmName("marketPlaceEmail") var marketPlaceEmail: String? = null
    @get:JvmName("marketPlacePhone") @set:JvmName("marketPlacePhone") var marketPlacePhone: String? = null
    /**
     * No fraction digits. The grouping character comes from the default locale, and the format
     * helpers turn any comma into a dot.
     */
    private val priceFormat = DecimalFormat("###,###,###")

    /**
     * Sums price × amount over the lines. For example, 5000×2 plus 3000×1 gives 13000, and an
     * empty cart gives 0. The delivery fee and coupon are not included, so the result equals
     * `subtotal`.
     */
    val total: Int
        get() {
            var total = 0
            if (cartItems.size != 0) {
                for (orderItem in cartItems) {
                    total += orderItem.price * orderItem.amount
                }
            }
            return total
        }

    /**
     * This is the value `isMinimumMet` compares against the store minimum.
     */
    val subtotal: Int
        get() {
            var total = 0
            if (cartItems.size != 0) {
                for (orderItem in cartItems) {
                    total += orderItem.price * orderItem.amount
                }
            }
            return total
        }

    /**
     * Returns the total unit count as text, so an empty cart gives "0".
     */
    val totalQuantity: String
        get() {
            var quantity = 0

            for (orderItem in cartItems) quantity += orderItem.amount

            return quantity.toString()
        }

    /**
     * With no business the fee is 0. If the business blocks delivery pricing, its `serviceCost` is
     * used; otherwise the store's `deliveryCost` is used, or 0 without a store. With serviceCost
     * 4000 and pickup off, the fee is 4000.
     */
    val deliveryFee: Int
        get() {
            var cost = 0
            val business = BelretraApp.instance!!.business
            val isPickup = BelretraApp.instance!!.preferences.getBoolean(BelretraApp.pickupKey, false)

            if (business != null) {
                cost = if (business.blockCustomersDeliveryPrice != null && business.blockCustomersDeliveryPrice!!) {
                    // El costo del domicilio es por tarifario
                    BelretraApp.instance!!.business!!.serviceCost!!.toInt()
                } else {
                    // El costo del domicilio se calcula según el delivery cost definido en el
                    // PointSale que se está usando actualmente
                    store?.deliveryCost?.toInt() ?: 0
                }

                // When the pickup flag is set, this replaces whatever either branch above chose.
                if(isPickup) {
                    cost = store?.deliveryCostPickup?.toInt() ?: 0;
                }
            }

            return cost
        }

    fun getPreferences(): SharedPreferences {
        return preferences
    }

    fun getLoadListeners(): ArrayList<CartLoadListener> {
        return loadListeners
    }

    /**
     * Called with no argument, this marks the cart ready.
     */
    fun setReady(ready: Boolean = true) {
        this.ready = ready
    }

    fun isReady(): Boolean {
        return ready
    }

    fun setProductPrices(productPrices: HashMap<String, Int>?) {
        this.productPrices = productPrices
    }

    fun getCreditCard(): CreditCard? {
        return creditCard
    }

    fun setCreditCard(creditCard: CreditCard?) {
        this.creditCard = creditCard
    }

    fun getCartItems(): ArrayList<OrderItem> {
        return cartItems
    }

    fun getDeliveryAddress(): ConsumerAddress? {
        return deliveryAddress
    }

    @get:JvmName("deliveryAddress") @set:JvmName("deliveryAddress") var deliveryAddress: ConsumerAddress? = null
        set(deliveryAddress) {
        field = deliveryAddress

        // A null address is stored but leaves the order unchanged and notifies no address
        // listener.
        if (deliveryAddress != null) {
            order.consumerAddress = deliveryAddress
            // The order's consumer is taken from the address itself, so the two always match.
            order.consumer = deliveryAddress.consumer

            for (listener in addressListeners)
                listener.onAddressChanged(deliveryAddress)
        }
    }
    fun setDeliveryAddress(deliveryAddress: ConsumerAddress?) { this.deliveryAddress = deliveryAddress }

    fun getPaymentMethod(): PaymentMethod? {
        return paymentMethod
    }

    @get:JvmName("paymentMethod") @set:JvmName("paymentMethod") var paymentMethod: PaymentMethod? = null
        set(paymentMethod) {
        field = paymentMethod

        // Unlike the address, a null is also copied into the order.
        order.paymentMethod = paymentMethod
    }
    fun setPaymentMethod(paymentMethod: PaymentMethod?) { this.paymentMethod = paymentMethod }

    fun getOrderNote(): String? {
        return orderNote
    }

    @get:JvmName("orderNote") @set:JvmName("orderNote") var orderNote: String? = null
        set(orderNote) {
        field = orderNote

        order.comment = orderNote
    }
    fun setOrderNote(orderNote: String?) { this.orderNote = orderNote }

    fun getCouponCode(): String? {
        return couponCode
    }

    @get:JvmName("couponCode") @set:JvmName("couponCode") var couponCode: String? = null
        set(couponCode) {
        field = couponCode
        this.order.coupon = couponCode
        // This setter notifies change listeners, while the coupon discount setter does not.
        notifyChanged()
    }
    fun setCouponCode(couponCode: String?) { this.couponCode = couponCode }

    fun getCouponDiscount(): Int? {
        return couponDiscount
    }

    @get:JvmName("couponDiscount") @set:JvmName("couponDiscount") var couponDiscount: Int? = null
        set(couponDiscount) {
        field = couponDiscount

        // The Parse cart receives the discount. `submitOrder` passes the discount to `Order`
        // separately.
        order.costCoupon = couponDiscount
    }

    var scheduleDate: Date? = null
        set(scheduleDate) {
        field = scheduleDate

        order.dateSchedule = scheduleDate
    }

    var pickupDate: Date? = null
        set(pickupDate) {
        field = pickupDate

        order.datePickup = pickupDate
    }

    fun getOrder(): ParseCart {
        return order
    }

    fun setOrder(order: ParseCart) {
        this.order = order
    }

    fun getStore(): CustomerPointSale? {
        return store
    }

    @get:JvmName("store") @set:JvmName("store") var store: CustomerPointSale? = null
        set(store) {
        field = store

        // Listeners are told because the store drives `deliveryFee` and `isMinimumMet`.
        this.order.pointSale  = store

        notifyChanged()
    }
    fun setStore(store: CustomerPointSale?) { this.store = store }

    fun getDeviceAddress(): ConsumerAddress? {
        return deviceAddress
    }

    fun setDeviceAddress(deviceAddress: ConsumerAddress?) {
        this.deviceAddress = deviceAddress
    }

    fun getMarketPlaceEmail(): String? {
        return marketPlaceEmail
    }

    fun setMarketPlaceEmail(marketPlaceEmail: String?) {
        Cart.marketPlaceEmail = marketPlaceEmail
    }

    fun getMarketPlacePhone(): String? {
        return marketPlacePhone
    }

    fun setMarketPlacePhone(marketPlacePhone: String?) {
        this.marketPlacePhone = marketPlacePhone
    }

    fun getPriceFormat(): DecimalFormat {
        return priceFormat
    }

    /**
     * The order must exist before `loadCart`, because a failed load leaves this blank cart in
     * place. The first access to `Cart` runs this block and needs `BelretraApp.instance` to be
     * set.
     */
    init {
        preferences = BelretraApp.instance!!.getDefaultPreferences()
        order = ParseCart()

        loadCart()
    }

    /**
     * Add an item to the cart
     * @param cartItem Item to add
     * @return True once the item has been added
     */
    fun addItem(cartItem: OrderItem, logAnalytics: Boolean = true): Boolean {
        if (logAnalytics)
            Analytics.trackEvent(Analytics.EventNames.addItem, cartItem.toMap())

        // Matching uses `OrderItem` equality. An equal line gains exactly 1, whatever the incoming
        // item's amount: adding an item of amount 3 onto an equal line of amount 2 gives 3, not 5.
        if (cartItems.contains(cartItem)) {
            val index = cartItems.indexOf(cartItem)
            cartItems[index].amount = cartItems.get(index).amount + 1
        } else {
            cartItems.add(cartItem)
        }

        // Listeners run right away; the save after this finishes in the background.
        notifyChanged()
        saveCart()

        return true
    }

    fun countProduct(productId: String?): Int {
        var amount = 0

        for (orderItem in cartItems)
            // Adds up every matching line, so several lines for one product count together.
            // Returns 0 when nothing matches.
            amount = if (productId == orderItem.product.objectId) amount + orderItem.amount else amount

        return amount
    }

    fun getUnitPrice(productId: String?): Int {
        for (orderItem in cartItems)
            if (productId == orderItem.product.objectId)
                // The unit price comes from the first matching line.
                return orderItem.price

        return 0
    }

    fun getItemModifiers(productId: String?): ArrayList<OrderItemModifier> {
        var modifiers = ArrayList<OrderItemModifier>()

        for (orderItem in cartItems)
            if (productId == orderItem.product.objectId) {
                // Only the first matching line's modifiers are used. With no match, an empty new
                // list is returned.
                modifiers = orderItem.modifiers
                break
            }

        return modifiers
    }

    fun getModifierGroups(productId: String?): ArrayList<OrderItemModifierGroup> {
        var modifierGroups = ArrayList<OrderItemModifierGroup>()

        for (orderItem in cartItems)
            if (productId == orderItem.product.objectId) {
                // Like `getItemModifiers`, this takes the first match or returns a new empty list.
                modifierGroups = orderItem.modifiersGroups
                break
            }

        return modifierGroups
    }

    fun notifyChanged() {
        for (listener in changeListeners) listener.onCartChanged(this)
    }

    fun addChangeListener(changedListener: CartChangeListener) {
        changeListeners.add(changedListener)
    }

    fun removeChangeListener(changedListener: CartChangeListener) {
        changeListeners.remove(changedListener)
    }

    fun removeItem(cartItem: OrderItem, deleteAllInstances: Boolean = false) {
        Analytics.trackEvent(Analytics.EventNames.removeItem, cartItem.toMap())

        val position = cartItems.indexOf(cartItem)
        if (position >= 0) {
            // A line loses one unit unless it has exactly 1 or `deleteAllInstances` is set; in
            // those cases the line is removed. For example, amount 3 becomes 2, or with the flag
            // the line is removed.
            if (cartItems[position].amount != 1 && !deleteAllInstances) {
                cartItems[position].amount = cartItems[position].amount - 1
            } else {
                cartItems.remove(cartItem)
            }
            // When the item is absent, nothing changes and listeners are not told, but analytics
            // and the save still run.
            notifyChanged()
        }

        saveCart()
    }

    /**
     * Clear the cart irreversibly without withdraw the associated Cart object in ParseServer
     */
    fun clear(clearSave: Boolean = true) {
        val preferences = BelretraApp.instance!!.preferences
        // Key under which the cart id is saved, defaulting to the package name when no business id
        // is stored.
        val cartIdKey = preferences.getString(BelretraApp.businessIdKey, BelretraApp.instance!!.packageName)
        productPrices = null
        setOrderNote(null)
        // A new list replaces the old one, so a caller still holding the old list can read its
        // lines after this call.
        cartItems = arrayListOf()

        notifyChanged()

        // With clearSave false the saved id stays, so the same server cart is reloaded on the next
        // launch. Credit card, coupon, discount, store and address are kept either way.
        if (clearSave)
            this.preferences.putString(cartIdKey!!, null)
    }

    val isEmpty: Boolean
        get() = cartItems.size == 0

    fun containsItem(item: OrderItem): Boolean {
        return cartItems.contains(item)
    }

    fun getProductPrice(product: Product): Int {
        // priceDefault is the fallback when the price map is null or lacks the product, because
        // the failed !! is caught.
        var price = product.priceDefault.toInt()

        try {
            // A null map or a missing product makes the `!!` throw, and the catch keeps
            // `priceDefault`.
            price = productPrices?.get(product.objectId)!!
        } catch (e: Exception) {  }

        return price
    }

    val isMinimumMet: Boolean
        get() {
            // With a minimum of 20000 and a subtotal of 15000 this is false. With no store or no
            // minimum the bar is 0.
            return subtotal >= (store?.minOrderPrice?.toInt() ?: 0)
        }

    fun submitOrder(callback: (Order?, ServiceException?) -> Unit) {
        // Throws if no payment method or store is set, so both must be chosen before submitting.
        val order = Order(cartItems, orderNote, couponCode, couponDiscount, scheduleDate, pickupDate, BelretraApp.currentUserData, deliveryAddress, paymentMethod!!, store!!)
        
        // The card stays in `Cart` after checkout.
        order.creditCard = creditCard

        // The order's own `costCoupon` is taken from its total: for example, 30000 with 5000 gives
        // 25000, and a null coupon cost counts as 0.
        order.total = order.total - (order.costCoupon?.toInt() ?: 0)
        var isPickup = BelretraApp.instance!!.preferences.getBoolean(BelretraApp.pickupKey, false)

        if(isPickup) {
            // For pickup orders the saved order carries no consumer address.
            order.remove("consumerAddress")
        }

        // The callback runs after the save, with either the saved order or a wrapped error.
        order.saveInBackground(OrderSaveCallback(order, callback))
    }

    /**
     * A single shared callback for every cart fetch.
     */
    private object CartLoadCallback: GetCallback<ParseCart> {
        override fun done(`object`: ParseCart?, e: ParseException?) {
            handleOrderLoaded(`object`, e)
        }

        fun handleOrderLoaded(order: ParseCart?, e: ParseException?) {
            // A failed fetch is only printed. Listeners are still notified, the cart is still
            // marked ready, and the blank order stays.
            e?.printStackTrace()

            // Listeners run before `ready` is set and before any items are restored, so during
            // `onLoaded` `isReady()` is still false on this path.
            for (listener in Cart.getLoadListeners())
                listener.onLoaded()

            Cart.setReady(true)

            if (e == null && order != null) {
                // Set before the items and the address are restored, since those setters write into
                // the current order; otherwise they would fill the blank cart made in init.
                Cart.setOrder(order)

                // The saved lines replace those in memory. Each item goes through addItem, so equal
                // items merge and the cart is saved once per item. Analytics is skipped for
                // restored items.
                Cart.getCartItems().clear()
                order.items?.let {
                    // Each `addItem` also calls `saveCart`, which writes the partly rebuilt list
                    // into the order.
                    for (orderItem in it) Cart.addItem(orderItem, false)
                }

                // A null saved address leaves the order untouched. The payment method and note
                // below are written back into the same loaded order.
                Cart.setDeliveryAddress(order.consumerAddress)
                Cart.setPaymentMethod(order.paymentMethod)
                Cart.setOrderNote(order.comment)

                Cart.notifyChanged()
            }
        }
    }

    fun loadCart() {
        // The lookup has two steps: the key comes from the app's preferences, with the package
        // name as default, and the id under that key comes from `preferences`.
        val clavePrefAux = BelretraApp.instance!!.preferences.getString(BelretraApp.businessIdKey, BelretraApp.instance!!.packageName)
        val id = preferences.getString(clavePrefAux, null)

        if (id != null) {
            // The nested includes bring the consumer, address, products and modifier trees in the
            // same fetch as the cart.
            ParseQuery.getQuery(ParseCart::class.java)
                    .include("consumer")
                    .include("consumerAddress")
                    .include("consumerAddress.consumer")
                    .include("items.product")
                    .include("items.modifiers.modifier.items")
                    .include("items.modifiers.modifierItem")
                    .include("items.modifiersGroups.group.modifiers.items")
                    .include("items.modifiersGroups.items.modifier.items")
                    .include("items.modifiersGroups.items.modifierItem")
                    .getInBackground(id, CartLoadCallback)
        } else {
            // With no saved id there is nothing to fetch. The cart starts blank and is ready at
            // once.
            order = ParseCart()

            for (listener in loadListeners)
                listener.onLoaded()

            setReady(true)
        }
    }

    fun saveCart() {
        // Each save sends the full current line list.
        order.items = cartItems
        // The key is read at save time, and the callback stores the cart's objectId under it once
        // the server has saved the cart.
        order.saveInBackground(CartSaveCallback(BelretraApp.instance!!.preferences.getString(BelretraApp.businessIdKey, BelretraApp.instance!!.packageName)))
    }

    /**
     * On success, records purchase analytics, archives the old Parse cart with the saved order,
     * and resets the cart before calling the callback.
     */
    private class OrderSaveCallback(private val order: Order,
                                    private val callback: (Order?, ServiceException?) -> Unit): SaveCallback {
        override fun done(e: ParseException?) {
            if (e == null) {
                val events: ArrayList<String> = ArrayList()
                val params: ArrayList<HashMap<String, Any?>> = ArrayList()

                // This reads the lines before `clear()` below replaces them.
                for (orderItem in Cart.getCartItems()) {
                    events.add(Analytics.EventNames.itemPurchase)
                    params.add(orderItem.toMap())
                }

                Analytics.trackEvents(events, params)

                // Purchase events are read from the cart items before clear() replaces the list.
                Cart.clear()

                // The finished cart is linked to its order and queued to save, then replaced by a
                // fresh Parse cart that is not yet saved.
                Cart.getOrder().order = order
                Cart.getOrder().saveEventually()
                Cart.setOrder(ParseCart())
                // The coupon and its discount were this order's
                Cart.couponCode = null
                Cart.couponDiscount = null

                // The caller is told only after the cart has been reset.
                callback(order, null)
            } else {
                Log.e("error_save_Orden", e.message)
                // On failure the cart, its lines and its saved id stay as they were.
                callback(null, ServiceException(e))
            }
        }
    }

    /**
     * Holds the key read when the save began, and writes the id under that key only if the save
     * succeeds.
     */
    private class CartSaveCallback(private val cartIdKey: String?): SaveCallback {
        override fun done(e: ParseException?) {
            if (e == null) {
                Cart.getPreferences().putString(cartIdKey!!, Cart.getOrder().objectId)
            } else {
                BelretraApp.instance?.logException(e)
            }
        }
    }

    /**
     * Listener interface for listening to cart data change events
     */
    interface CartChangeListener {
        fun onCartChanged(cart: Cart)
    }

    /**
     * Notified by `loadCart` on both paths, including after failure.
     */
    interface CartLoadListener {
        fun onLoaded()
    }

    interface AddressListener {
        fun onAddressChanged(address: ConsumerAddress)
    }
}
