/*
 * Shows nearby stores as a list with a category filter, and hosts a side drawer with account,
 * orders, help, sharing and service-type entries. Store data comes from the list cached on the
 * BelretraApp singleton. When that list is empty, or the activity was started with the typeService
 * extra, the data comes instead from CloudApi.loadMarketPlace after one location fix. Either way
 * populateList feeds the adapter and keeps a full copy for filtering. Tapping a store saves its id
 * and name, loads the cart and opens MainActivity, while onStart clears the cart and resets the
 * stored business id whenever the screen returns.
 */
package com.belretra.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.belretra.BelretraApp
import com.belretra.adapter.CustomerListAdapter
import com.belretra.analytics.Analytics
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.fragments.ProfileFragment
import com.belretra.listener.RecyclerItemClickSupport
import com.belretra.model.parse.Customer
import com.belretra.model.parse.CustomerType
import com.belretra.model.parse.deselectAll
import com.belretra.view.hideView
import com.belretra.view.setupVerticalList
import com.belretra.view.showView
import com.facebook.appevents.AppEventsLogger
import com.inoutdelivery.superpet.R
import com.parse.ParseUser
import io.nlopez.smartlocation.SmartLocation
import java.util.ArrayList

class MarketPlaceActivity : BaseActivity() {
    val toolbar by lazy { findViewById(R.id.toolbar) as Toolbar }
    val swipeToRefresh by lazy { findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout }
    val customersRv by lazy { findViewById(R.id.marketplace_rv) as RecyclerView }
    val navigationView by lazy { findViewById(R.id.navigationView) as NavigationView }
    val drawer by lazy { findViewById(R.id.drawer) as DrawerLayout }
    val help by lazy { findViewById<View>(R.id.help) }
    val helpText by lazy { findViewById(R.id.helpText) as TextView }
    val orders by lazy { findViewById<View>(R.id.orders) }
    val orderMenu by lazy { findViewById(R.id.orderText) as TextView }
    val toolbarNavigation by lazy { findViewById<View>(R.id.toolbar_navigation) }
    /**
     * Shared editor from the app singleton; the store id and name saved on a tap and the business
     * id reset in onStart all go through it.
     */
    val editor by lazy { BelretraApp.getInstance()!!.editor }
    /**
     * Holds the store rows and, through categoryAdapter, the category row; filtering swaps its
     * items for a new list rather than changing the current one.
     */
    val adapter = CustomerListAdapter()
    val creditCard by lazy { findViewById(R.id.credit_card) as View }
    val myAddress by lazy { findViewById(R.id.current_address) as View }
    val share by lazy { findViewById(R.id.share) as View }
    val barTypeService by lazy { findViewById(R.id.type_service) as View }
    val buttonSearch by lazy { findViewById(R.id.toolbar_search) as ImageButton }
    val buttonReload by lazy { findViewById(R.id.button_reload) as ImageButton }
    val notFoundMarket by lazy { findViewById<View>(R.id.not_found) }


    /**
     * Set from the typeService extra in onCreate; when true, a cached business list is ignored and
     * the stores are fetched again.
     */
    private var typeServiceMode: Boolean = false
    /**
     * Full, unfiltered copy made by populateList that category filtering reads from; it is set
     * before any category tap can happen, because the tap handler is installed in the same call.
     */
    lateinit var mCustomerItems: ArrayList<Customer>
    // Prevents handling a second store tap before MainActivity opens
    var selectionInProgress = false

    companion object {
        /**
         * Preference key under which the tapped store's name is committed.
         */
        val customerNameKey = "customerName"
        /**
         * Compared with the string "false" in populateList; while it holds that value, every
         * non-empty list load also opens TypeServiceActivity. As a companion member it outlives
         * this activity instance.
         */
        var marketPlaceFlag = "false"
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectionInProgress = false
        setContentView(R.layout.activity_market_place)

        refreshAccount()
        setupHelpButton();
        setupOngoingOrders()
        setupDrawer()
        setupRecyclerView()

        typeServiceMode = intent.getBooleanExtra("typeService", false);

        val app = BelretraApp.getInstance()
        // Example: a cache of five stores and no typeService extra shows them at once; an empty
        // cache or typeService=true goes through location and network instead.
        if (app!!.businessList.count() > 0 && !typeServiceMode) {
            populateList()
        } else {
            refreshCustomers()
        }

        toolbarNavigation?.setOnClickListener {
            drawer.openDrawer(navigationView)
        }

        buttonSearch.setOnClickListener {
            openSearch()
        }

        // Pull-to-refresh and the reload button share one path, so both ask for a new location fix
        // before reloading.
        swipeToRefresh.setOnRefreshListener { refreshCustomers() }
        buttonReload.setOnClickListener { refreshCustomers() }


    }

    override fun onStart() {
        super.onStart()
        selectionInProgress = false
        // The overlay that openTypeService() showed, when the user comes back without a choice
        hideView(loading)
        // Both calls are asynchronous and rerun on each return to this screen, so the orders entry
        // and account header follow changes made in other screens.
        loadDeliveredOrders()
        refreshAccount()


        // Cart, address and store are dropped each time this screen becomes visible, so the next
        // store chosen starts with an empty cart.
        Cart.clear(false)
        Cart.deliveryAddress = null
        Cart.store = null

        // Resets the stored business id to the package name, replacing the id written when a store
        // was tapped.
        editor.putString(BelretraApp.businessIdKey, BelretraApp.getInstance()!!.packageName).commit()
    }


    override fun onResume() {
        super.onResume()
        // Reports an app activation to the Facebook SDK on each resume.
        AppEventsLogger.activateApp(BelretraApp.getInstance())
    }

    /**
     * The refresh spinner starts at once, but the loading overlay appears only when a location fix
     * arrives; the CloudApi callback hides both whether or not it fails.
     */
    fun refreshCustomers() {
        swipeToRefresh.setRefreshing(true)
        SmartLocation.with(this).location().oneFix().start({ location ->
            val latitude = location.latitude
            val longitude = location.longitude
            showView(loading)
            CloudApi
                .loadMarketPlace(latitude, longitude, { businessList, customerTypes, marketPlace, e ->
                    hideView(loading)
                    swipeToRefresh.setRefreshing(false)
                    // A reply with no error but a missing list only stops the spinners and leaves
                    // the current rows in place.
                    if (e == null) {
                        if (businessList != null && customerTypes != null) {
                            // Results go onto the app singleton first because populateList reads
                            // from there, and later onCreate calls use them as the cache.
                            BelretraApp.getInstance()!!.businessList = businessList
                            BelretraApp.getInstance()!!.customerTypes = customerTypes
                            BelretraApp.getInstance()!!.business = marketPlace
                            populateList()
                        }
                    } else {
                        BelretraApp.getInstance()!!.logException(e)
                        Log.e("error_load_marketPlace", e.toString())
                    }
                })
        })
    }

    /**
     * Reads both lists from the app singleton, so it must run after they are stored there, either
     * from cache or by refreshCustomers.
     */
    fun populateList() {

        val customers = BelretraApp.getInstance()!!.businessList
        val categories = BelretraApp.getInstance()!!.customerTypes

        adapter.items = customers
        mCustomerItems = ArrayList<Customer>()
        // A separate list, so assigning filtered lists to adapter.items never changes the full
        // set.
        mCustomerItems.addAll(customers)

        // Selection state lives on the CustomerType objects, so this drops any category left
        // selected by an earlier load.
        categories.deselectAll()
        adapter.categoryAdapter.items = categories
        // Tapping the selected category clears it and restores all stores; tapping another selects
        // only that one. Example: stores A, B, C where only A and C list category X; tapping X
        // shows A and C, and tapping X again shows all three.
        adapter.onCategoryClick = { pos ->
            val category = adapter.categoryAdapter.items[pos]
            if (category.selected) {
                category.selected = false
                adapter.categoryAdapter.notifyDataSetChanged()
                adapter.items = mCustomerItems
            } else {
                adapter.categoryAdapter.items.deselectAll()
                category.selected = true
                adapter.categoryAdapter.notifyDataSetChanged()
                filterByCategory(category)
            }
        }
        // An empty list shows the not-found view and never opens the service-type screen.
        if (mCustomerItems.count() <= 0) {
            showView(notFoundMarket)
        } else {
            hideView(notFoundMarket)
            if (marketPlaceFlag == "false") {
                openTypeService()
            }
        }
    }


    fun setupRecyclerView() {
        setupVerticalList(customersRv, this)
        customersRv.adapter = adapter
        // The same flag is also cleared in onCreate and onStart, so stores can be tapped again
        // after coming back.
        selectionInProgress = false
        RecyclerItemClickSupport.addTo(customersRv)
            .setOnItemClickListener(object : RecyclerItemClickSupport.ItemClickCallback {
                override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
                    // Position 0 is ignored; after one accepted tap, further taps are dropped
                    // until the flag is cleared again.
                    if (!selectionInProgress && position > 0) {
                        selectionInProgress = true
                        // Click positions are offset by one from adapter.items, so position 1
                        // selects items[0]; position 0 is the category header.
                        val store = adapter.items.get(position - 1)
                        // This write is not committed on its own; the commit chained after the
                        // name write saves both, since they go through the same editor.
                        editor.putString(BelretraApp.businessIdKey, store.businessId)
                        editor.putString(customerNameKey, store.name).commit()
                        Cart.loadCart()

                        Analytics.trackEvent(
                            Analytics.EventNames.businessSelected, hashMapOf(
                                Analytics.PropertyNames.businessId to (store.businessId)
                            ))

                        val intent = Intent(this@MarketPlaceActivity, MainActivity::class.java)
                        intent.putExtra("marketplace", true)
                        startActivity(intent)
                    }
                }
            })


    }

    fun setupDrawer() {
        // The listener tracks only opening and closing; sliding and state changes do nothing.
        drawer.addDrawerListener(MarketPlaceDrawerListener())
    }

    fun setupHelpButton() {
        showView(help)
        help?.setOnClickListener {
            drawer.closeDrawers()
            Analytics.trackEvent(Analytics.EventNames.helpClick)
            showHelpDialog()
        }

    }

    /**
     * The header text and the myAccount action are set inside the fetch callback from the profile,
     * while setupAccountMenu below runs at once and decides from ParseUser.getCurrentUser()
     * instead.
     */
    fun refreshAccount() {
        BelretraApp.getInstance()?.let { app ->
            app.fetchUserData { profile ->
                if (profile != null) {
                    BelretraApp.currentUserData = profile
                    // An address already in the cart is given the fresh profile.
                    if (Cart.deliveryAddress != null) {
                        Cart.deliveryAddress!!.consumer = profile
                    }
                    (findViewById(R.id.accountName) as TextView).text = profile.name
                    // Setting a listener replaces the earlier one, so repeated calls from onStart
                    // and onActivityResult do not stack handlers.
                    findViewById<View>(R.id.myAccount)?.setOnClickListener {
                        Analytics.trackEvent(Analytics.EventNames.profileInMenuClick)
                        addFragmentToBackStack(ProfileFragment(), R.id.root_container)
                        drawer.closeDrawers()
                    }
                } else {
                    (findViewById(R.id.accountName) as TextView).setText(R.string.menu_left_login)
                    findViewById<View>(R.id.myAccount)?.setOnClickListener {
                        Analytics.trackEvent(Analytics.EventNames.profileInMenuClick)
                        openLogin()
                        drawer.closeDrawers()
                    }
                }
            }
        }

        setupAccountMenu()

    }

    /**
     * A login that returns RESULT_OK refreshes the account views; returning from a rating checks
     * delivered orders again, which may open another rating.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        showView(loading)
        if (requestCode == loginRequestCode && resultCode == AppCompatActivity.RESULT_OK) {
            refreshAccount()
        }
        if (requestCode == orderRatingRequestCode) {
            loadDeliveredOrders()
        }
        hideView(loading)
    }

    class MarketPlaceDrawerListener : DrawerLayout.DrawerListener {
        override fun onDrawerClosed(v: View?) {
            Analytics.trackEvent(Analytics.EventNames.leftMenuClose)
        }

        override fun onDrawerOpened(v: View?) {
            Analytics.trackEvent(Analytics.EventNames.leftMenuOpen)
        }

        override fun onDrawerSlide(v: View?, slideOffset: Float) {
        }

        override fun onDrawerStateChanged(newState: Int) {
        }

    }

    /**
     * Filters from the full mCustomerItems rather than the current rows, so switching straight
     * from one category to another works; stores whose types is null never appear while a category
     * is selected.
     */
    fun filterByCategory(category: CustomerType) {

        val filtered = ArrayList<Customer>()
        for (customer in mCustomerItems) {
            customer.types?.let { types ->
                if (types.contains(category)) {
                    filtered.add(customer)
                }
            }
        }
        adapter.items = filtered
    }

    fun loadDeliveredOrders() {
        CloudApi.getOrders { orders, deliveredOrders, exception ->
            exception?.let { BelretraApp.getInstance()!!.logException(it) }
            deliveredOrders?.let {
                // Only the first delivered order is checked; a null state or name counts as not
                // cancelled, because the result is compared with true.
                if (it.size > 0 && it[0].state?.name?.contains("Cancelado") != true) {
                    openOrderRating(it[0].objectId)
                }
            }
            // The callback's orders parameter shadows the property, so the drawer entry is reached
            // through this.orders.
            if (orders != null && orders.size > 0) showView(this.orders) else hideView(this.orders)
        }
    }

    fun setupOngoingOrders() {
        orders?.setOnClickListener {
            drawer.closeDrawers()
            startActivity(Intent(this, OngoingOrdersActivity::class.java))
        }
    }

    fun setupAccountMenu() {
        // Address and credit-card entries need a current Parse user; share and service type are
        // always shown.
        if (ParseUser.getCurrentUser() != null) {
            showView(myAddress)
            showView(creditCard)
        } else {
            hideView(creditCard)
            hideView(myAddress)
        }

        showView(share)
        showView(barTypeService)
        share.setOnClickListener {
            val appPackageName = BelretraApp.getInstance()!!.packageName
            // The shared link is built from the app's own package name.
            val appURL = "https://play.google.com/store/apps/details?id=$appPackageName"
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                resources.getString(
                    R.string.link_store_message,
                    resources.getString(R.string.app_name), appURL
                )
            )
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }

        creditCard.setOnClickListener {
            val intent = Intent(this, CreditCardActivity::class.java)
            intent.putExtra("checkout", false)
            startActivity(intent)
            drawer.closeDrawers()
        }

        myAddress.setOnClickListener {
            val intent = Intent(this, ConsumerAddressesActivity::class.java)
            intent.putExtra("fromCart", false)
            startActivity(intent)
            drawer.closeDrawers()
        }

        barTypeService.setOnClickListener {
            drawer.closeDrawers()
            openTypeService()
        }

    }

    fun openTypeService() {
        // The overlay stays up while leaving; onStart hides it if the user comes back without a
        // choice.
        showView(loading)
        marketPlaceFlag = "false"
        val intent = Intent(this, TypeServiceActivity::class.java)
        intent.putExtra("marketplace", true)
        startActivity(intent)
    }

    fun openSearch(){
        // Passes the same marketplace extra as the other screens launched from here.
        val intent = Intent(this, SearchActivity::class.java)
        intent.putExtra("marketplace", true)
        startActivity(intent)
    }


}
