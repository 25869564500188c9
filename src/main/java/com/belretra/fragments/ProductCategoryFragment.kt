/*
 * Shows the contents of one category as either a list of subcategories or a list of products,
 * depending on which loader callback fires. onCreate reads the category id and title from the
 * arguments. onViewCreated stores the view, shows the loading indicator, starts
 * CloudApi.loadProducts, and wires up the toolbar, both lists and pull-to-refresh. Each load ends
 * in showCategories or showProducts, which stop the spinners and either swap the visible
 * RecyclerView or show the empty view. Taps go through MainActivity to open a subcategory or
 * product detail, and in plain list mode gestures can add products straight to Cart.
 */
package com.belretra.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.belretra.activity.MainActivity
import com.belretra.activity.SearchActivity
import com.belretra.adapter.CategoryAdapter
import com.belretra.adapter.ProductAdapter
import com.belretra.adapter.SpacingItemDecoration
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.listener.GestureItemTouchListener
import com.belretra.listener.RecyclerItemClickSupport
import com.belretra.model.parse.Category
import com.belretra.model.parse.OrderItem
import com.belretra.model.parse.Product
import com.belretra.view.hideView
import com.belretra.view.setupVerticalList
import com.belretra.view.showView
import com.belretra.view.verticalMasonry
import com.inoutdelivery.superpet.R

class ProductCategoryFragment : Fragment() {
    /**
     * Null until onViewCreated runs; every view getter below resolves through it.
     */
    var rootView: View? = null
        private set
    /**
     * Set in onCreate, which runs before onViewCreated reads it, so reading it earlier throws.
     */
    lateinit var categoryId: String
        private set
    /**
     * Stays empty if the title lookup in onCreate throws.
     */
    private var fragmentTitle: String = ""

    private var items  : ArrayList<String> = arrayListOf()

    /**
     * Read from resources once, on first access, so the fragment must be attached then; it picks
     * the product layout in setupViews.
     */
    val masonry by lazy { resources.getBoolean(R.bool.masonry) }

    /**
     * These views are looked up in the current rootView on each read (the retained fragment gets a
     * new view after a rotation), so they must only be read after onViewCreated sets rootView. The
     * cast throws if the view is absent.
     */
    val toolbar: Toolbar get() = rootView?.findViewById<Toolbar>(R.id.toolbar) as Toolbar
    val toolbarTextTitle: TextView get() = rootView?.findViewById<TextView>(R.id.toolbar_title) as TextView

    val categoriesRv get() = rootView?.findViewById<RecyclerView>(R.id.categories_rv) as RecyclerView
    val swipeToRefresh get() = rootView?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) as SwipeRefreshLayout
    val productsRv get() = rootView?.findViewById<RecyclerView>(R.id.products_rv) as RecyclerView
    /**
     * These two getters are nullable, but every caller uses !!, so the layout must contain both
     * views.
     */
    val emptyFragment: View? get() = rootView?.findViewById<View>(R.id.fragment_empty_products)
    val loading: View? get() = rootView?.findViewById<View>(R.id.loading)

    /**
     * Both adapters belong to the retained fragment and outlive its views; setupViews reattaches
     * them to each new RecyclerView.
     */
    var categoriesAdapter : CategoryAdapter = CategoryAdapter()
        private set

    var productsAdapter = ProductAdapter()
        private set

    /**
     * Retaining keeps this object, with its adapters and categoryId, across configuration changes.
     * The view is inflated without attaching it, because the fragment manager adds it to the
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setRetainInstance(true)
        return inflater?.inflate(R.layout.fragment_product_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view

        // The loading view stays visible until showCategories or showProducts hides it.
        hideView(emptyFragment!!)
        showView(loading!!)

        // Which of the two callbacks the loader invokes decides whether categories or products end
        // up on screen.
        CloudApi.loadProducts(categoryId,
                { categories -> showCategories(categories)  },
                { products -> showProducts(products) })

        // Activity.runOnUiThread runs the block immediately when already called on the UI thread,
        // and otherwise posts it.
        activity.runOnUiThread {
            setupViews()
            setupSwipeRefresh()
        }

        // The search button appears only when the flag is set, and it opens SearchActivity with
        // marketplace set to false.
        if (resources.getBoolean(R.bool.show_search_basic_toolbar)) {
            val searchIcon = rootView?.findViewById<ImageButton>(R.id.toolbar_search) as ImageButton
            showView(searchIcon)
            searchIcon.setOnClickListener {
                val intent = Intent(activity, SearchActivity::class.java)
                intent.putExtra("marketplace", false)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument yields an empty id, which is still passed to loadProducts.
        categoryId = arguments.getString(parentCategoryIdKey)?.orEmpty().orEmpty()

        try {
            // The default argument is evaluated even when the key is present. A non-MainActivity
            // host therefore throws here, the exception is caught, and the title stays empty.
            fragmentTitle = arguments.getString(fragmentTitleKey, (activity as MainActivity).getSelectedCategory()?.name.orEmpty())
        } catch (e: Exception) {
            Log.i("exception",e.message)
        }
    }

    fun setupViews() {

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back)
        toolbar.setNavigationOnClickListener {
            activity.onBackPressed()
        }

        // A failure here is logged only, leaving the toolbar title unset.
        try {
            showView(toolbarTextTitle)
            toolbarTextTitle.text = fragmentTitle
        } catch (e: Exception) {
            Log.i("exception",e.message)
        }

        items = (activity as MainActivity).getCategoryStack()

        categoriesRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        categoriesRv.setHasFixedSize(true)
        categoriesRv.adapter = categoriesAdapter
        // The tapped position indexes straight into the adapter's current items, and the category
        // opens through MainActivity.
        RecyclerItemClickSupport.addTo(categoriesRv).setOnItemClickListener(object : RecyclerItemClickSupport.ItemClickCallback {
            override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
                (activity as MainActivity).openCategory(categoriesAdapter.getItems()[position])
            }
        })

        // Only the plain list mode gets the gesture listener; masonry mode relies only on the
        // click support below.
        if (masonry) {
            val spacing = resources.getDimensionPixelSize(R.dimen.small_medium_space)
            productsRv.verticalMasonry(SpacingItemDecoration(spacing))
        } else {
            productsRv.setupVerticalList(context)
            setupProductTouchListener()
        }
        productsRv.adapter = productsAdapter

        // Ignores further taps for one second after opening a product
        var locked = false
        // locked is a local captured by this callback, so each setupViews call starts with a
        // fresh, unlocked flag.
        RecyclerItemClickSupport.addTo(productsRv).setOnItemClickListener(object : RecyclerItemClickSupport.ItemClickCallback {
            override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
                if (!locked) {
                    locked = true
                    // Handler() binds to the looper of the calling thread, here the UI thread. For
                    // example, a tap at 0 s opens a product, a tap at 0.5 s is ignored and a tap
                    // at 1.2 s opens again.
                    Handler().postDelayed({ locked = false }, 1000)
                    (activity as MainActivity).addProductDetail(productsAdapter.getItem(position))
                }
            }
        })
    }

    fun setupSwipeRefresh() {
        // Refreshing reruns the initial load, but the loading view is not shown again; the
        // callbacks clear the spinner.
        swipeToRefresh.setOnRefreshListener {
            CloudApi.loadProducts(categoryId,
                    { categories -> showCategories(categories) },
                    { products -> showProducts(products) })
        }
    }

    /**
     * Both null and an empty list count as zero and show the empty view, and the elvis binds
     * before ==. When categories arrive, the product list is hidden.
     */
    fun showCategories(categories: ArrayList<Category>?) {
        swipeToRefresh.isRefreshing = false
        hideView(loading!!)
        if (categories?.size ?: 0 == 0) {
            showView(emptyFragment!!)
        } else {
            categories?.let {
                hideView(emptyFragment!!)
                hideView(productsRv)
                showView(categoriesRv)
                categoriesAdapter.setItems(it)
                categoriesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Mirrors showCategories with the roles reversed: products replace the category list, and null
     * or empty shows the empty view.
     */
    fun showProducts(products: ArrayList<Product>?) {
        swipeToRefresh.isRefreshing = false
        hideView(loading!!)
        if (products?.size ?: 0 == 0) {
            showView(emptyFragment!!)
        } else {
            products?.let {
                hideView(emptyFragment!!)
                hideView(categoriesRv)
                showView(productsRv)
                productsAdapter.setItems(it)
                productsAdapter.notifyDataSetChanged()
            }

        }
    }

    private fun setupProductTouchListener() {
        productsRv.addOnItemTouchListener(GestureItemTouchListener(productsRv, object : GestureItemTouchListener.GestureCallback {
            // Returning true means every row takes gestures.
            override fun canHandle(position: Int): Boolean {
                return true
            }

            override fun onItemClick(recyclerView: RecyclerView, position: Int) {
                // A product with any non-empty modifiers or modifier groups opens the detail
                // screen, and otherwise a tap adds one OrderItem straight to Cart.
                val product = productsAdapter.getItem(position)
                // Products with options open the detail screen, others go straight to the cart
                if (product.modifiers != null && !product.modifiers!!.isEmpty() ||
                        product.modifiersGroups != null && !product.modifiersGroups!!.isEmpty()) {
                    (activity as MainActivity).addProductDetail(productsAdapter.getItem(position))
                } else {
                    Cart.addItem(OrderItem(product), true)
                }
            }

            override fun onItemLongClick(recyclerView: RecyclerView, position: Int) {
                // A long press adds to Cart whatever modifiers the product has, using the
                // one-argument addItem.
                Cart.addItem(OrderItem(productsAdapter.getItem(position)))
            }
        }))
    }

    /**
     * Argument keys for this fragment; the setters are private, so callers can read them to build
     * its arguments bundle but not change them.
     */
    companion object Keys {
        var parentCategoryIdKey = "parentCategoryId"
            private set
        var fragmentTitleKey = "fragmentTitle"
            private set
    }
}
