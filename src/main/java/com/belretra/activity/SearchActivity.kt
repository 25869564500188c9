/*
 * Runs a search screen whose query goes either to nearby marketplace businesses or to the store
 * catalog, chosen by the "marketplace" boolean extra read in onCreate. Each text change schedules
 * a delayed search; the marketplace path first takes one location fix and then calls
 * CloudApi.searchCommerce, while the store path calls CloudApi.searchPointSales directly. Both
 * feed their rows to SearchResultAdapter and let showResultCount toggle the not-found text.
 * Tapping a row reloads the cart and opens MainActivity, after saving the chosen business to
 * shared preferences in the marketplace case.
 */
package com.belretra.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.belretra.BelretraApp
import com.belretra.adapter.SearchResultAdapter
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.view.hideView
import com.belretra.view.showView
import com.inoutdelivery.superpet.R
import io.nlopez.smartlocation.SmartLocation

class SearchActivity : BaseActivity() {

    /**
     * Set once in onCreate and read by every debounced search to pick which backend call runs.
     */
    var isMarketplace: Boolean = false
        private set

    val editTextSearch : EditText by lazy { findViewById(R.id.edit_text_search) as EditText }

    val cancel: Button by lazy { findViewById(R.id.button_close) as Button }

    val viewResult : ListView by lazy { findViewById(R.id.result_search) as ListView }

    val noFound : TextView by lazy { findViewById(R.id.no_found_text) as TextView }

    /**
     * Holds at most one pending search, because each text change clears it before posting a new
     * one.
     */
    private val searchHandler = Handler()

    /**
     * Application-wide preferences editor; only selectBusiness writes through it.
     */
    val editor : SharedPreferences.Editor by lazy {
        BelretraApp.getInstance()!!.editor
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        isMarketplace = intent.extras.getBoolean("marketplace")


        cancel.setOnClickListener {
            finish()
        }

        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(mText: CharSequence, start: Int, before: Int, count: Int) {
                // A null token removes every pending callback and message on this handler, not
                // just one search.
                searchHandler.removeCallbacksAndMessages(null)
                // Every text change cancels the search still waiting and posts its own, 400 ms
                // later on the main thread, carrying the text as it was at that change.
                searchHandler.postDelayed({
                    if (isMarketplace) {
                        searchMarketplace(mText.toString())
                    } else {
                        searchStores(mText.toString())
                    }
                } ,  400 /* delay */)
            }
        })
    }

    override fun onBackPressed() {
        finish()
    }

    fun searchMarketplace(text: String) {

        // oneFix asks for a single location, so the search request is sent only after that fix
        // arrives and always carries the device's current coordinates.
        SmartLocation.with(this).location().oneFix().start { location ->

            val latitude = location.latitude
            val longitude = location.longitude

            // A result counts only when there is no error and the list is non-null; if both are
            // null, nothing changes and the previous rows and message stay.
            val onResults = fun (mArray: ArrayList<HashMap<String, Any>>?, e: Exception?) {
                if (e == null && mArray != null) {

                    val adapter = SearchResultAdapter(this,mArray)
                    viewResult.adapter = adapter
                    showResultCount(text, mArray.size)

                    // The click listener is replaced with each result set, so position always
                    // indexes the list now shown.
                    viewResult.setOnItemClickListener { _, _, position, _ ->

                        // save business selected
                        var businessId ="";

                        // calcular el business id de parse
                        for (business in BelretraApp.getInstance()!!.businessList) {
                            // Matches the row's "id" against objectId in the app's businessList to
                            // get that business's businessId; if nothing matches, the id stays
                            // empty and is still saved.
                            if (mArray[position]["id"].toString() == business.objectId) {
                                businessId = business.businessId;
                                break
                            }
                        }

                        selectBusiness(businessId, mArray[position]["name"].toString())
                    }
                } else if (e != null) {
                    // A failed search shows the zero-results message for the typed text.
                    showResultCount(text, 0)
                    BelretraApp.getInstance()!!.logException(e)

                    Log.e("error",e.toString())
                }
            }

            CloudApi.searchCommerce(text, latitude, longitude, onResults)
        }
    }

    fun searchStores(text: String) {
        // Same success and error rules as the marketplace callback, but without a location fix.
        val onResults = fun (mArray: ArrayList<HashMap<String, Any>>?, e: Exception?) {
            if (e == null && mArray != null) {

                val adapter = SearchResultAdapter(this,mArray)
                viewResult.adapter = adapter
                showResultCount(text, mArray.size)

                viewResult.setOnItemClickListener { parent, view, position, l ->

                    if (mArray[position]["type"].toString() == "Category") {
                        // Only a "type" of exactly "Category" opens a category; any other value,
                        // including a missing one (which prints as "null"), opens a product.
                        openCategoryOrProduct(mArray[position]["id"].toString(), true)
                    } else {
                        openCategoryOrProduct(mArray[position]["id"].toString(), false)
                    }

                }
            } else if (e != null) {
                showResultCount(text, 0)
                BelretraApp.getInstance()!!.logException(e)
            }
        }

        CloudApi.searchPointSales(text, onResults)
    }

    fun showResultCount(text: String, count: Int) {
        if (count == 0) {
            // For text "abc" and count 0, the message is formatted with "abc"; any positive count
            // hides it.
            noFound.text = resources.getString(R.string.search_not_found, text)
            noFound.showView()
        } else {
            noFound.hideView()
        }
    }

    fun selectBusiness(businessId: String, name: String) {

        editor!!.putString(BelretraApp.businessIdKey, businessId)
        editor!!.putString(MarketPlaceActivity.customerNameKey, name)
        // commit writes synchronously, so both values are stored before the cart is loaded and
        // MainActivity starts.
        editor!!.commit();

        Cart.loadCart()

        val intent = Intent(this, MainActivity::class.java)
        // This screen is not finished, so it stays on the back stack beneath MainActivity.
        startActivity(intent)
    }

    fun openCategoryOrProduct(id: String, isCategory: Boolean) {

        Cart.loadCart()
        val intent = Intent(this, MainActivity::class.java)

        if(isCategory) {
            // Exactly one of the "category" or "product" extras is set, and it carries the row's
            // id.
            intent.putExtra("category",id)
        } else {
            intent.putExtra("product",id)
        }

        startActivity(intent)
    }

}
