/*
 * Drives SearchActivity with Robolectric against the backend's data. Each search types a query,
 * waits for the results, taps rows and follows the activity that each tap starts. In marketplace
 * search the rows are stores, and a tap records the business in preferences and opens
 * MainActivity. In store search, started with the marketplace extra false, the rows are categories
 * and products of the chosen store. Which stores are found depends on Cart.deviceAddress, which
 * the tests set before searching.
 */
package com.belretra

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.belretra.activity.MainActivity
import com.belretra.activity.MarketPlaceActivity
import com.belretra.activity.SearchActivity
import com.belretra.cart.Cart
import com.belretra.fragments.ProductCategoryFragment
import com.belretra.model.parse.ConsumerAddress
import com.inoutdelivery.superpet.R
import com.parse.ParseGeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Searching stores in the marketplace, and categories and products inside a store. */
class SearchTest : AppTest() {

    /**
     * Setting the text starts the search, and the results only count as loaded once the list has
     * an adapter. Later queries on the same screen already have an adapter, so they wait on
     * noFound instead.
     */
    private fun search(activity: SearchActivity, query: String): ListView {
        activity.findViewById<EditText>(R.id.edit_text_search).setText(query)
        val results = activity.findViewById<ListView>(R.id.result_search)
        idleUntil("the results for $query") { results.adapter != null }
        return results
    }

    @Test
    fun marketplaceSearchOpensTheStore() {
        val market = openMarketPlace().get()
        market.findViewById<View>(R.id.toolbar_search).performClick()
        val search = follow(market, SearchActivity::class.java)

        // Only Acuario Azul matches "peces" here, so row 0 is that store.
        val results = search(search, "peces")
        assertEquals(listOf("Acuario Azul"), texts(results))
        results.performItemClick(results.getChildAt(0), 0, 0)
        // The tap saves the business id and name in preferences before starting MainActivity.
        assertEquals("com.inoutdelivery.superpet.acuarioazul", app.preferences.getString(BelretraApp.businessIdKey, null))
        assertEquals("Acuario Azul", app.preferences.getString(MarketPlaceActivity.customerNameKey, null))
        assertEquals(MainActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachStoreTappedInTheResultsOpensAndOnlyStoresDeliveringHereAreFound() {
        val market = openMarketPlace().get()
        // The address is set after the marketplace opens but before searching, so the search only
        // finds stores that deliver at 4.63,-74.07.
        Cart.deviceAddress = ConsumerAddress().apply { location = ParseGeoPoint(4.63, -74.07) }
        market.findViewById<View>(R.id.toolbar_search).performClick()
        val search = follow(market, SearchActivity::class.java)
        val results = search(search, "alimento")
        // Each store is tapped in turn from the same search screen. Each tap must land on the
        // point of sale covering the address, with a category from its catalogue as proof that it
        // loaded.
        for ((name, pointSale, category) in listOf(Triple("Mundo Mascota", "psChapinero", "Gatos"),
                Triple("Patitas Veterinaria", "psTeusaquillo", "Consultas"))) {
            // The row is found by name, because the order of the results is not asserted.
            val position = texts(results).indexOf(name)
            results.performItemClick(results.getChildAt(position), position, position.toLong())
            val main = follow(search, MainActivity::class.java)
            // Cart.store is checked only after the catalogue shows, so the store has been chosen
            // by then.
            idleUntil("the catalogue of $name") { texts(main).contains(category) }
            assertEquals(pointSale, Cart.store!!.objectId)
        }

        // Acuario Azul does not deliver at 4.70,-74.03
        giveLocation(4.70, -74.03)
        // The query changes on the existing screen, and the new location is meant to leave Acuario
        // Azul out.
        search.findViewById<EditText>(R.id.edit_text_search).setText("peces")
        idleUntil("no store") { search.noFound.visibility == View.VISIBLE }
    }

    @Test
    fun storeSearchOpensCategoryOrProduct() {
        chooseStore("mundomascota")
        // Clears the point of sale left by chooseStore, so the search screen starts without one.
        Cart.store = null
        Cart.deviceAddress = ConsumerAddress().apply { location = ParseGeoPoint(4.63, -74.07) }
        MainActivity.setServiceTypeChosen("true")
        // The marketplace extra set to false makes SearchActivity search inside the chosen store
        // instead of among stores.
        val search = Robolectric.buildActivity(SearchActivity::class.java,
                Intent().putExtra("marketplace", false)).setup().get()

        val results = search(search, "perro")
        // A sub-category, a category and a product, in that order; the taps on rows 1 and 2 below
        // depend on it.
        assertEquals(listOf("Alimento para perros", "Perros", "Concentrado Premium Adulto 2 kg"), texts(results))
        results.performItemClick(results.getChildAt(1), 1, 1)
        val main = follow(search, MainActivity::class.java)
        idleUntil("the sub-categories") { texts(main).contains("Alimento para perros") }
        // The tapped category becomes the toolbar title, and its sub-categories are listed.
        assertEquals("Perros", (top(main) as ProductCategoryFragment).toolbarTextTitle.text.toString())

        // The product row opens another MainActivity, identified by the product's description.
        results.performItemClick(results.getChildAt(2), 2, 2)
        val product = follow(search, MainActivity::class.java)
        idleUntil("the product") { texts(product).contains("Croquetas para perro adulto de raza mediana") }

        search.findViewById<EditText>(R.id.edit_text_search).setText("zzz")
        idleUntil("the empty result") { search.noFound.visibility == View.VISIBLE }
        // The not-found message is formatted with the query.
        assertEquals(search.getString(R.string.search_not_found, "zzz"), search.noFound.text.toString())
    }
}
