package com.belretra.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.belretra.BelretraApp
import com.belretra.analytics.Analytics
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.fragments.OrderDetailFragment
import com.belretra.fragments.ProductCategoryFragment
import com.belretra.fragments.ProductDetailFragment
import com.belretra.fragments.ProfileFragment
import com.belretra.listener.BaseListener
import com.belretra.model.parse.Category
import com.belretra.model.parse.Product
import com.belretra.view.CartView
import com.belretra.view.blockTouchEvents
import com.belretra.view.hideView
import com.belretra.view.hideViews
import com.belretra.view.showView
import com.belretra.view.showViews
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint
import com.parse.ParseQuery

/**
 * The store's screen: its catalogue, the product detail, the cart panel, the profile and the order
 * after payment. Without a store in the cart it first finds the one covering the address.
 */
class MainActivity : BaseActivity() {
    val drawer by lazy { findViewById<DrawerLayout>(R.id.drawer) }
    val cartView by lazy { findViewById<CartView>(R.id.cart_view) }
    // The cart's lines, costs and buttons, and the totals row: shown while the cart panel is expanded
    private val cartDetails by lazy { findViewById<View>(R.id.cart_details) }
    private val cartTotals by lazy { findViewById<View>(R.id.cart_totals) }
    val help by lazy { findViewById<View>(R.id.help) }

    // The order shown after a payment, reloaded by the push receiver
    var orderDetailFragment: OrderDetailFragment? = null
    private val categoryStack = ArrayList<String>()
    private var selectedCategory: Category? = null
    private val rootTag = "rootCategories"

    companion object {
        val preferenceFlagKey = "preferenceFlag"
        // "true" once the service type was chosen, cf. MarketPlaceActivity.marketPlaceFlag
        private var serviceTypeChosen = "false"

        fun setServiceTypeChosen(value: String) {
            serviceTypeChosen = value
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        help.setOnClickListener {
            drawer.closeDrawers()
            Analytics.trackEvent(Analytics.EventNames.helpClick)
            showHelpDialog()
        }
        findViewById<View>(R.id.cart_header).setOnClickListener { toggleCart() }
        CloudApi.refreshCustomer()
        val preferences = BelretraApp.instance!!.preferences
        val pickup = preferences.getBoolean(BelretraApp.pickupKey, false)
        val businessId = preferences.getString(BelretraApp.businessIdKey, packageName)
        // After a delivery choice the store is the one covering the address again, not the pickup
        // list's first row; in the marketplace a store of another business than the one chosen (an
        // earlier search result) is not this screen's either
        if (!pickup && intent.getBooleanExtra("typeService", false) || resources.getBoolean(R.bool.is_market_place) &&
                Cart.store.let { it != null && it.customer?.businessId != businessId }) Cart.store = null
        val store = Cart.store
        when {
            store == null && pickup -> choosePickupPoint()
            store == null -> loadStore()
            // A point chosen from the pickup list has no open flags or hours yet: the nearby lookup
            // gives them, the point being the store nearest to itself
            store.schedules == null -> loadStore(store.location)
            else -> showStore()
        }
    }

    /** In pickup mode the user chooses the business's pickup point first, in this screen's place. */
    private fun choosePickupPoint() {
        startActivity(Intent(this, TypeServiceActivity::class.java).putExtra("openPointSale", true)
                .putExtra("marketplace", resources.getBoolean(R.bool.is_market_place)))
        finish()
    }

    /** Expands the cart panel from its header row to the whole cart, or collapses it again. */
    private fun toggleCart() {
        if (cartDetails.visibility == View.VISIBLE) {
            hideViews(cartDetails, cartTotals)
            cartView.showCartCollapsed()
            Analytics.trackEvent(Analytics.EventNames.collapseCart)
        } else {
            showViews(cartDetails, cartTotals)
            cartView.showCartExpanded()
            Analytics.trackEvent(Analytics.EventNames.showCart)
        }
    }

    override fun onStart() {
        super.onStart()
        // Also after a log-in started from the cart, which returns no result
        loadAccount()
    }

    /**
     * The store of this business nearest to the delivery address, or else to the device's address.
     * Without one the out-of-coverage screen takes this screen's place.
     */
    private fun loadStore(location: ParseGeoPoint? = (Cart.deliveryAddress ?: Cart.deviceAddress)?.location) {
        if (location == null) {
            openOutOfCoverage(this)
            finish()
            return
        }
        showView(loading)
        CloudApi.getNearbyProducts(location.latitude, location.longitude) { _, e ->
            hideView(loading)
            if (e != null || Cart.store == null) {
                openOutOfCoverage(this)
                finish()
            } else {
                showStore()
            }
        }
    }

    private fun showStore() {
        refreshMainScreen()
        intent.getStringExtra("category")?.let { id ->
            ParseQuery.getQuery(Category::class.java).getInBackground(id) { category, _ -> category?.let { openCategory(it) } }
        }
        intent.getStringExtra("product")?.let { id ->
            CloudApi.getProduct(id) { product, _ -> product?.let { addProductDetail(it) } }
        }
        val store = Cart.store!!
        val closed = if (BelretraApp.instance!!.preferences.getBoolean(BelretraApp.pickupKey, false)) store.isOpenForPickup != true else !store.isOpen
        if (!resources.getBoolean(R.bool.is_market_place) && serviceTypeChosen == "false") {
            startActivity(Intent(this, TypeServiceActivity::class.java))
        } else if (closed && store.schedules != null) {
            // The open state and the hours come together from getProducts
            startActivity(Intent(this, PointSaleClosedActivity::class.java))
        }
    }

    /**
     * Shows the store's root categories, or loads them again in place under whatever is open.
     */
    fun refreshMainScreen() {
        val root = supportFragmentManager.findFragmentByTag(rootTag) as ProductCategoryFragment?
        if (root?.view != null) {
            CloudApi.loadProducts(root.categoryId, { root.showCategories(it) }, { root.showProducts(it) })
        } else if (root == null) {
            val fragment = ProductCategoryFragment()
            fragment.arguments = Bundle().apply { putString(ProductCategoryFragment.fragmentTitleKey, Cart.store?.name) }
            replaceFragment(fragment, R.id.root_container, rootTag)
        }
    }

    fun loadAccount() {
        BelretraApp.instance!!.fetchUserData { profile ->
            BelretraApp.currentUserData = profile
            findViewById<TextView>(R.id.accountName).text = profile?.name ?: getString(R.string.menu_left_login)
            findViewById<View>(R.id.myAccount).setOnClickListener {
                Analytics.trackEvent(Analytics.EventNames.profileInMenuClick)
                if (profile != null) addFragmentToBackStack(ProfileFragment(), R.id.root_container) else openLogin()
                drawer.closeDrawers()
            }
        }
    }

    fun openCategory(category: Category) {
        selectedCategory = category
        showCategory(category.objectId, category.name)
    }

    private fun showCategory(id: String, title: String?) {
        categoryStack.add(id)
        val fragment = ProductCategoryFragment()
        fragment.arguments = Bundle().apply {
            putString(ProductCategoryFragment.parentCategoryIdKey, id)
            putString(ProductCategoryFragment.fragmentTitleKey, title)
        }
        addFragmentToBackStack(fragment, R.id.root_container)
    }

    fun getSelectedCategory(): Category? = selectedCategory

    fun getCategoryStack(): ArrayList<String> = categoryStack

    fun addProductDetail(product: Product) {
        // AnimatedFragment unblocks the touches once the detail has slid in
        window.blockTouchEvents()
        val fragment = ProductDetailFragment()
        fragment.arguments = Bundle().apply { putSerializable(ProductDetailFragment.productKey, product) }
        addFragmentToBackStack(fragment, R.id.root_container)
    }

    // The product detail listens to the cart panel's item clicks while it is shown
    fun setItemClickListener(listener: BaseListener) {
        cartView.itemClickListener = listener
    }

    fun clearItemClickListener(listener: BaseListener) {
        if (cartView.itemClickListener === listener) cartView.itemClickListener = null
    }

    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentById(R.id.root_container) is ProductCategoryFragment && categoryStack.isNotEmpty())
            categoryStack.removeAt(categoryStack.size - 1)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == paymentRequestCode && resultCode == AppCompatActivity.RESULT_OK) {
            val fragment = OrderDetailFragment()
            fragment.arguments = Bundle().apply { putString(OrderDetailFragment.orderIdKey, data?.getStringExtra(OrderDetailFragment.orderIdKey)) }
            orderDetailFragment = fragment
            addFragmentToBackStack(fragment, R.id.root_container)
        } else if (requestCode == orderRatingRequestCode) {
            refreshMainScreen()
        }
    }
}
