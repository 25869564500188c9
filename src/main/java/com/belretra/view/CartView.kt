/*
 * Shows the shared Cart as a panel: it lists cart items, keeps price, subtotal, total, delivery
 * and discount text up to date, and shows a product detail overlay. The setup happens in
 * onFinishInflate, which registers a load listener and a change listener on Cart; each change
 * recomputes totals, reloads the adapter and revalidates any coupon through CloudApi. The coupon
 * result is written back into Cart and the total is shown again with the discount subtracted.
 * onDetachedFromWindow removes both listeners. The subtotal, total and discount TextViews are
 * found through the root view, so they must exist in the attached hierarchy before their first
 * use.
 */
package com.belretra.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.belretra.BelretraApp
import com.belretra.activity.LoginActivity
import com.belretra.activity.MainActivity
import com.belretra.activity.openPaymentCheckout
import com.belretra.adapter.CartAdapter
import com.belretra.analytics.Analytics
import com.belretra.analytics.CloudApi
import com.belretra.listener.BaseListener
import com.belretra.listener.RecyclerItemClickSupport
import com.belretra.listener.SwipeToDeleteCallback
import com.belretra.cart.Cart
import com.belretra.cart.formatPrice
import com.belretra.model.parse.Product
import com.inoutdelivery.superpet.R
import com.rey.material.widget.ProgressView

/**
 * The three constructors only delegate to RelativeLayout, and the init block then inflates the
 * child layout for each of them.
 */
class CartView : RelativeLayout {

    /**
     * Each lookup runs on first access and is then cached. Because init has already inflated
     * cart_view into this view, these ids resolve against its children.
     */
    val cartItemsRv: RecyclerView by lazy { findViewById(R.id.cart_items_rv) as RecyclerView }
    val cartTotalItems: TextView by lazy { findViewById(R.id.cart_total_items) as TextView }
    val priceTv: TextView by lazy { findViewById(R.id.price_tv) as TextView }
    val contentIconCart: View by lazy { findViewById(R.id.content_icon_cart) }
    val contentDiscount: View by lazy { findViewById(R.id.content_discount) }
    val emptyCart: View by lazy { findViewById(R.id.empty_cart) }
    val continueBtn: View by lazy { findViewById(R.id.continue_btn) }
    val loading: View by lazy { findViewById(R.id.loading) }
    val deliveryCostView: View by lazy { findViewById(R.id.delivery_cost_view) }
    val deliveryCost: TextView by lazy { findViewById(R.id.delivery_cost) as TextView }
    val titleDeliveryCost: TextView by lazy { findViewById(R.id.title_delivery_cost) as TextView }

    // Totals and discount live outside this view, so they are looked up from the root view
    val orderSubTotal: TextView by lazy {
        // Being lazy, this resolves only once, so it must not be read before the view is attached
        // to the window that holds the order total views.
        rootView?.findViewById<View>(R.id.order_cost_subtotal) as TextView }
    val orderTotal: TextView by lazy {
        rootView?.findViewById<View>(R.id.order_cost_total) as TextView }

    val discount: TextView by lazy {
        rootView?.findViewById<View>(R.id.discount) as TextView }

    val cartBaseDisplay: TextView by lazy { findViewById(R.id.cart_text) as TextView }
    val cartArrowIndicator: ImageView by lazy { findViewById(R.id.arrow_indicator) as ImageView }
    /**
     * Rotates the arrow half a turn around its own centre. fillAfter and the 500 ms duration are
     * set at the end of onFinishInflate.
     */
    val arrowAnimation: RotateAnimation by lazy {
        RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f)
    }
    val dialogProduct: View by lazy { findViewById(R.id.dialog_product) }
    val productModifiers: LinearLayout by lazy { findViewById(R.id.product_modifiers) as LinearLayout }
    val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    var itemClickListener: BaseListener? = null

    // Added in onFinishInflate, removed once this panel leaves its window
    private var cartChangeListener: Cart.CartChangeListener? = null
    private var cartLoadListener: Cart.CartLoadListener? = null

    init {
        inflateLayout()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The layout is attached with this view as its parent, so its children become children of this
     * RelativeLayout.
     */
    fun inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.cart_view, this, true)
    }

    /**
     * LayoutInflater calls this for views it builds from XML, and all listeners and the adapter
     * are wired here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        (loading.findViewById(R.id.progress_view) as ProgressView).start()
        loading.postDelayed({
            hideView(loading)
        }, 1000)

        // The layout editor preview runs with isInEditMode true, and that skips all access to Cart
        // and the app instance.
        if (!isInEditMode()) {
            // This placeholder stays until refreshTotals writes the real subtotal.
            priceTv.text = resources.getString(R.string.loading)
            if (!Cart.isReady()) {
                // The listener is kept in cartLoadListener so onDetachedFromWindow can take it out
                // of Cart.loadListeners.
                Cart.loadListeners.add(object : Cart.CartLoadListener {
                    override fun onLoaded() {
                        refreshTotals()
                    }
                }.also { cartLoadListener = it })
            } else {
                // The totals live outside this view, which is not attached yet while it inflates.
                post { refreshTotals() }
            }
            // The delivery cost row is controlled by a boolean resource, and it is only hidden
            // here, never shown again.
            if(!resources.getBoolean(R.bool.show_delivery_cost)){
                hideView(deliveryCostView)
            }
            // The discount row starts hidden when there is no discount or it is zero.
            if(Cart.couponDiscount == null || Cart.couponDiscount!! == 0){
                hideView(contentDiscount)
            }
            val manager = LinearLayoutManager(context)
            manager.orientation = RecyclerView.VERTICAL
            val adapter = CartAdapter()
            cartItemsRv.adapter = adapter
            cartItemsRv.layoutManager = manager
            // The adapter starts with the current cart list. The change listener later replaces it
            // with each new list.
            adapter.items = Cart.getCartItems()

            // The tapped position indexes Cart.getCartItems() directly, which matches the row only
            // while the adapter holds that same list in the same order.
            RecyclerItemClickSupport.addTo(cartItemsRv)
                    .setOnItemClickListener(object : RecyclerItemClickSupport.ItemClickCallback {
                        override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
                            setupDialog(Cart.getCartItems().get(position).product)
                        }
                    })

            val callback = SwipeToDeleteCallback(adapter, getContext())
            val itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper.attachToRecyclerView(cartItemsRv)

            // refreshTotals writes the unclamped totals first. With a store set, both values are
            // then clamped at zero and updateDiscount may later subtract a coupon asynchronously.
            // For example, a total of 1000 with a delivery fee of -1500 shows 0.
            Cart.addChangeListener(object : Cart.CartChangeListener {
                override fun onCartChanged(cart: Cart) {
                    refreshTotals()
                    if (cart.store != null) {
                        val subtotal = cart.subtotal
                        val total = cart.total + cart.deliveryFee
                        orderTotal.text = formatPrice(if(total >=0 ) total else 0)
                        orderSubTotal.text = formatPrice(if(subtotal >=0 ) subtotal else 0)
                        updateDiscount()
                    }

                    // The adapter is refreshed last, after all totals have been written.
                    adapter.items = cart.getCartItems()
                }
            }.also { cartChangeListener = it })
            emptyCart.setOnClickListener(View.OnClickListener { showEmptyCartDialog() })
            continueBtn.setOnClickListener(View.OnClickListener {
                // With no user data, the login screen opens. With a user, checkout opens only when
                // a store is set and validateOrder passes.
                BelretraApp.instance?.fetchUserData {
                    if (it == null) {
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    } else {
                        if(Cart.store != null && validateOrder()){
                            (context as MainActivity).openPaymentCheckout("")
                        }
                    }
                }
            })
            // fillAfter keeps the arrow at 180 degrees after the animation ends, until
            // showCartCollapsed clears the animation.
            arrowAnimation.fillAfter = true
            arrowAnimation.duration = 500
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Both listeners were added to Cart, which holds them. Removing them stops Cart from
        // calling back into a view that has left its window.
        cartChangeListener?.let { Cart.removeChangeListener(it) }
        cartLoadListener?.let { Cart.loadListeners.remove(it) }
    }

    // Validates the applied coupon and shows the resulting discount
    fun updateDiscount(){

        // The cart id is read from Cart.preferences under a key that is itself stored under
        // businessIdKey, so each business keeps its own id. The key falls back to the package name
        // and the id falls back to Cart.order.objectId.
        val cartIdKey = BelretraApp.instance!!.preferences.getString(BelretraApp.businessIdKey, BelretraApp.instance!!.packageName)
        val cartId = Cart.preferences.getString(cartIdKey, Cart.order.objectId)

        // With a null or empty coupon code nothing is requested, and the discount row keeps its
        // current visibility.
        if(Cart.couponCode != null && Cart.couponCode != ""){
            val code = Cart.couponCode
            showView(loading)
            // Cart.store and BelretraApp.consumer must be non-null when this is called, because
            // both are dereferenced with !!.
            CloudApi.validateCoupon(Cart.store!!.objectId, Cart.couponCode.toString(), cartId, BelretraApp.consumer!!.objectId){ mutableMap, parseException ->
                hideView(loading)
                // An answer that arrives once the cart no longer holds this coupon (an order placed
                // or a log-out meanwhile) leaves the cart as it is
                if (Cart.couponCode != code) return@validateCoupon
                // With no result, the discount and coupon are cleared so that later refreshes stop
                // applying them.
                if(mutableMap == null){
                    Cart.couponDiscount = 0
                    Cart.couponCode = null
                    hideView(contentDiscount)

                } else {
                    // The discount row is hidden first and only shown again when the new discount
                    // is non-zero.
                    hideView(contentDiscount)
                    // The discount is taken from the "totalDiscount" entry as an Int. For example,
                    // total plus fee 12000 with discount 3000 shows 9000, and with discount 15000
                    // it shows 0.
                    Cart.couponDiscount = mutableMap["totalDiscount"] as Int
                    // The discount is shown negated, for example "-" followed by
                    // formatPrice(3000).
                    discount.text = "-" + formatPrice(Cart.couponDiscount!!)

                    val totalWithFee = Cart.total + Cart.deliveryFee
                    orderTotal.text = formatPrice(if (totalWithFee - Cart.couponDiscount!! >= 0) totalWithFee - Cart.couponDiscount!! else 0)
                    if (Cart.couponDiscount == 0) {
                        hideView(contentDiscount)
                    } else {
                        showView(contentDiscount)
                    }
                }
            }

        }
    }

    /**
     * The empty check comes first, so an empty cart always gets the add-products dialog, even when
     * the minimum is also unmet. It returns true only when the cart has items and meets the
     * minimum.
     */
    fun validateOrder(): Boolean {
        if (Cart.isEmpty) {
            showAddProductsDialog()
            return false
        } else if (!Cart.isMinimumMet) {
            showMinOrderDialog()
            return false
        }
        return true
    }

    fun showMinOrderDialog() {
        val builder = AlertDialog.Builder(context)
        // The store's minOrderPrice is formatted into the title string. Both the store and the
        // price must be non-null here.
        val title = String.format(context.getString(R.string.min_order_price_title), formatPrice(Cart.store!!.minOrderPrice!!.toInt()))
        builder.setTitle(title)
        builder.setMessage(R.string.min_order_price_message)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

    fun showAddProductsDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.add_products_title))
        builder.setMessage(R.string.add_products_message)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

    fun showEmptyCartDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.empty_cart_title)
        builder.setMessage(R.string.empty_cart_message)
        // Yes runs EmptyCartConfirmListener. No has no listener and only closes the dialog.
        builder.setPositiveButton(R.string.yes, EmptyCartConfirmListener())
        builder.setNegativeButton(R.string.no, null)
        builder.show()
    }

    /**
     * The product detail is an overlay view inside this layout, not a Dialog. Its close listener
     * is set again on every call.
     */
    fun setupDialog(product: Product) {
        val closeDialog = findViewById(R.id.button_close) as ImageButton
        closeDialog.setOnClickListener(View.OnClickListener {
            hideView(dialogProduct)
        })
        val name = findViewById(R.id.product_name) as TextView
        val price = findViewById(R.id.product_price) as TextView
        val detail = findViewById(R.id.product_detail) as TextView
        name.setText(product.name)
        // The price shown is the cart's unit price for this product id, not a price read from the
        // Product.
        price.setText(formatPrice(Cart.getUnitPrice(product.objectId)))
        detail.setText(if (product.description != null) product.description else "")
        productModifiers.removeAllViews()
        // A header goes in before an entry whose modifier name differs from the one before it.
        // Names A, A, B give header A, item, item, header B, item. A name that comes back later,
        // not next to its earlier entries, gets a second header.
        if (product.modifiers != null && product.modifiers!!.size > 0) {
            val modifiers = Cart.getItemModifiers(product.objectId)
            for (i in modifiers.indices) {
                if (i == 0) {
                    productModifiers!!.addView(this.createModifierView(modifiers[i].modifier.name, true))
                } else {
                    if (modifiers[i].modifier.name != modifiers[i - 1].modifier.name) {
                        productModifiers!!.addView(this.createModifierView(modifiers[i].modifier.name, true))
                    }
                }
                productModifiers!!.addView(this.createModifierView(modifiers[i].modifierItem.name!!, false))
            }

        }
        // Group items are added after the modifier list without any headers, whether or not the
        // product has modifiers.
        val groups = Cart.getModifierGroups(product.objectId)
        for (modifierGroup in groups) {
            for (item in modifierGroup.items) {
                productModifiers!!.addView(this.createModifierView(item.modifierItem.name!!, false))
            }
        }

        // After showView, visibility is also set to VISIBLE directly.
        showView(dialogProduct)
        dialogProduct.visibility = View.VISIBLE
    }

    fun createModifierView(text: String?, isHeader: Boolean): TextView {
        val textView = TextView(getContext())
        // Header lines (isHeader = true) show the plain name. Item lines are formatted through
        // R.string.point.
        textView.text = if (isHeader) text else resources.getString(R.string.point, text)
        textView.setTextColor(resources.getColor(R.color.text_dark_medium))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)

        // productModifiers is a LinearLayout, so the RelativeLayout params are copied into
        // LinearLayout params. Only the WRAP_CONTENT width and height carry over.
        val newParams = LinearLayout.LayoutParams(params)
        // setMargins takes raw pixels, so these gaps are not scaled by screen density. Headers get
        // 15 above and 10 below, items 2 each, with 10 on the right.
        val topMargin = if (isHeader) 15 else 2
        val bottomMargin = if (isHeader) 10 else 2
        newParams.setMargins(0, topMargin, 10, bottomMargin)

        textView.layoutParams = newParams

        return textView
    }

    /**
     * Changes the label to its expanded text and turns the arrow over.
     */
    fun showCartExpanded() {
        cartBaseDisplay!!.text = resources.getString(R.string.cart_message_down)
        cartArrowIndicator.startAnimation(arrowAnimation)
    }

    fun showCartCollapsed() {
        cartBaseDisplay!!.text = resources.getString(R.string.cart_message)
        // Clearing the animation drops the filled-after rotation, so the arrow goes back to 0
        // degrees.
        cartArrowIndicator.animation = null
    }

    /**
     * Writes totals with no clamping and no coupon discount: the total is the cart total plus the
     * delivery fee, and both the price and the subtotal show the subtotal. The item count is
     * assigned as text directly.
     */
    fun refreshTotals() {
        orderTotal.text = formatPrice(Cart.total + Cart.deliveryFee)
        priceTv.text = formatPrice(Cart.subtotal)
        orderSubTotal.text = formatPrice(Cart.subtotal)
        cartTotalItems.text  = Cart.totalQuantity
        updateDeliveryCost()
    }

    /**
     * Does nothing without a store. The result only sets the delivery cost text, while the totals
     * use Cart.deliveryFee. For delivery, a store cost of 3000 becomes the business serviceCost,
     * for example 2000, when blockCustomersDeliveryPrice is true. For pickup, deliveryCostPickup
     * is used, or 0 when it is missing.
     */
    fun updateDeliveryCost() {
        val business = BelretraApp.instance!!.business
        val pickup = BelretraApp.instance!!.preferences.getBoolean(BelretraApp.pickupKey, false)
        var deliveryCostTemp = 0
        if (Cart.store != null) {
            if (!pickup) {
                titleDeliveryCost.text = resources.getString(R.string.delivery_cost)
                deliveryCostTemp = Cart.store!!.deliveryCost?.toInt() ?: 0
                if (business?.blockCustomersDeliveryPrice == true) {
                    deliveryCostTemp = business?.serviceCost!!.toInt()
                }
            } else {
                deliveryCostTemp = Cart.store!!.deliveryCostPickup?.toInt() ?: 0
                titleDeliveryCost.text = resources.getString(R.string.pickup_cost)
            }
            deliveryCost.text = formatPrice(deliveryCostTemp)

            // A cost of zero or below is shown as the "free" text in the discount colour, in place
            // of a price; a price takes the title's colour again.
            if(deliveryCostTemp <= 0){
                deliveryCost.text = resources.getString(R.string.free)
                deliveryCost.setTextColor(resources.getColor(R.color.cart_discount))
            } else {
                deliveryCost.setTextColor(titleDeliveryCost.textColors)
            }

        }
    }

    /**
     * The event is tracked with Cart.total before Cart.clear runs, so it records the price the
     * cart had before emptying. As a nested class it holds no reference to the view.
     */
    class EmptyCartConfirmListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            Analytics.trackEvent(
                    Analytics.EventNames.emptyCart,
                    mapOf(Analytics.PropertyNames.price to Cart.total))

            Cart.clear()
        }
    }
}
