package com.belretra

import android.content.Intent
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.belretra.activity.MainActivity
import com.belretra.activity.SearchActivity
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.fragments.ProductCategoryFragment
import com.belretra.fragments.ProductDetailFragment
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.Product
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The store's screen as the marketplace opens it for a tapped store: its business id stored, the
 * cart emptied in memory and loaded again for that store, the store found at the device's address.
 * [keepCart] false also forgets the store's saved cart, so that a test starts with an empty one.
 */
fun AppTest.openStore(lat: Double = 4.63, lng: Double = -74.07, slug: String = "mundomascota", keepCart: Boolean = false,
                      product: String? = null): MainActivity {
    chooseStore(slug)
    Cart.clear(!keepCart)
    Cart.deliveryAddress = null
    Cart.store = null
    Cart.deviceAddress = ConsumerAddress().apply { location = ParseGeoPoint(lat, lng) }
    Cart.loadCart()
    val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("marketplace", true).putExtra("product", product)).setup().get()
    idleUntil("the root categories") { (main.supportFragmentManager.findFragmentByTag("rootCategories") as? ProductCategoryFragment)?.categoriesAdapter?.itemCount ?: 0 > 0 }
    if (product != null) idleUntil("the product") { top(main) is ProductDetailFragment }
    idleUntil("the store's record") { app.business != null }
    return main
}

/** The product as a search result or a link opens it. */
fun AppTest.product(id: String): Product {
    var product: Product? = null
    CloudApi.getProduct(id) { p, _ -> product = p }
    idleUntil(id) { product != null }
    return product!!
}

/** The cart panel expanded to the whole cart, as a tap on its header row leaves it. */
fun expandCart(main: MainActivity) {
    if (main.findViewById<View>(R.id.cart_details).visibility != View.VISIBLE) main.findViewById<View>(R.id.cart_header).performClick()
}

fun top(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.root_container)

/** The row of [rv] that shows [text]. */
fun AppTest.row(rv: RecyclerView, text: String): View =
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).contains(text) }

/** The outermost view of [type] under [root] that shows a text starting with [text]. */
fun <T : View> AppTest.find(root: View, type: Class<T>, text: String): T? {
    if (type.isInstance(root) && texts(root).any { it.startsWith(text) }) return type.cast(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type, text)?.let { return it }
    return null
}

/** A finger's tap on [view] inside [rv], as the list's touch listeners see it. */
fun tap(rv: RecyclerView, view: View) {
    val time = SystemClock.uptimeMillis()
    val x = view.left + view.width / 2f
    val y = view.top + view.height / 2f
    rv.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    rv.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
}

/** The store's catalogue, its categories and products with the point of sale's prices. */
@Config(qualifiers = "h1600dp")
class CatalogueTest : AppTest() {

    private fun shown(main: MainActivity): List<String> = texts(top(main)!!.view!!)

    private fun openCategory(main: MainActivity, name: String, expected: String) {
        val list = top(main) as ProductCategoryFragment
        row(list.categoriesRv, name).performClick()
        idleUntil(name) { main.supportFragmentManager.executePendingTransactions(); top(main) != list && shown(main).contains(expected) }
    }

    @Test
    fun storeShowsItsCategoriesAndProductsWithThePointOfSalePrices() {
        // Only Mundo Mascota Usaquén covers this point; there it sells the premium food at 47000, not 45000
        val main = openStore(4.70, -74.03)
        assertEquals("psUsaquen", Cart.store!!.objectId)
        assertEquals(listOf("Gatos", "Ofertas", "Perros"), (top(main) as ProductCategoryFragment).categoriesAdapter.items.map { it.name })

        openCategory(main, "Perros", "Juguetes")
        assertTrue(shown(main).contains("Alimento para perros"))
        openCategory(main, "Alimento para perros", "Concentrado Premium Adulto 2 kg")
        assertTrue(shown(main).containsAll(listOf("$ 47.000", "Concentrado Cachorro 1 kg", "$ 30.000")))

        main.onBackPressed()
        main.supportFragmentManager.executePendingTransactions()
        assertTrue(shown(main).containsAll(listOf("Alimento para perros", "Juguetes")))
        assertEquals(listOf("catPerros"), main.getCategoryStack())

        // Juguetes: a tap on a product without options puts it in the cart, one with options opens it
        openCategory(main, "Juguetes", "Pelota de caucho")
        val products = (top(main) as ProductCategoryFragment).productsRv
        tap(products, row(products, "Pelota de caucho"))
        expandCart(main)
        idleUntil("the cart line") { texts(main.cartView.cartItemsRv).contains("Pelota de caucho") }
        assertEquals("1", Cart.totalQuantity)
        tap(products, row(products, "Hueso de nylon"))
        main.supportFragmentManager.executePendingTransactions()
        assertTrue(top(main) is ProductDetailFragment)
        assertEquals("1", Cart.totalQuantity)

        main.findViewById<View>(R.id.toolbar_search).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRotatedStoreShowsItsCategoriesAgain() {
        val main = openStore()
        val list = top(main) as ProductCategoryFragment
        main.recreate()   // the fragment is retained: the new activity shows it with a new view
        idleUntil("the rotated screen") { list.activity.let { it != null && it !== main } && list.view != null }
        idleUntil("the categories again", 10000) { shown(list.activity as MainActivity).contains("Perros") }
        assertEquals(View.GONE, list.view!!.findViewById<View>(R.id.loading).visibility)
    }
}
