/*
 * Wraps Parse cloud functions and Parse queries behind callback methods on a single object. Most
 * methods build a parameter map, run a named cloud function in the background, and pass either the
 * result or the error to the caller's callback. Most of those maps carry a business id read from
 * the app preferences, with the package name as the fallback. Several calls share the Cart state:
 * loadProducts and isInsideCoverage read Cart.store, while getNearbyProducts and loadMarketPlace
 * write cart fields before their callbacks run. The two nested objects hold the function names and
 * response keys, so requests and parsing use the same strings.
 */
package com.belretra.analytics

import android.content.SharedPreferences
import android.util.Log
import com.belretra.BelretraApp
import com.belretra.activity.MainActivity
import com.belretra.cart.Cart
import com.belretra.cart.CreditCardData
import com.belretra.cart.ServiceException
import com.belretra.getDefaultPreferences
import com.belretra.model.parse.Category
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.CreditCard
import com.belretra.model.parse.Customer
import com.belretra.model.parse.CustomerPointSale
import com.belretra.model.parse.CustomerPointSaleSchedule
import com.belretra.model.parse.CustomerType
import com.belretra.model.parse.Order
import com.belretra.model.parse.PaymentMethodLanguage
import com.belretra.model.parse.Product
import com.belretra.putBoolean
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser

object CloudApi{
    /** The error passed on when an answer holds neither a result nor an error. */
    private fun noData() = ParseException(ParseException.OTHER_CAUSE, "no hay datos")

    /**
     * Read once, when the object is first touched, so BelretraApp.instance must already be set by
     * then.
     */
    val preferences: SharedPreferences = BelretraApp.instance!!.getDefaultPreferences()

    val requestCode = 1001

    /**
     * Parameter names sent to the cloud functions. lat and lng are sent as Double values, and q
     * carries the raw search text.
     */
    private val businessIdKey = "businessId"
    private val latKey = "lat"
    private val lngKey = "lng"
    private val queryKey = "q"
    private val typeKey = "type"


    /**
     * Asks the pickup point-sales function for the business's point sales. On success the list
     * goes to the callback with a null error. Otherwise the callback gets null and the exception.
     * That exception is itself null when the server answered with neither an error nor a result,
     * so callers can receive a null pair.
     */
    fun getPickupPointSales(callback: BiResultCallback<ArrayList<CustomerPointSale>,
            ParseException>) {
        val app = BelretraApp.instance!!
        val params = HashMap<String, Any?>()
        // The business id stored in preferences is used when present. When none is stored, the
        // package name is sent instead.
        params[businessIdKey] = app.preferences.getString(BelretraApp.businessIdKey, app.packageName)
        ParseCloud.callFunctionInBackground<ArrayList<CustomerPointSale>>(FunctionNames.pickUpPointSalesFunction, params)
        { results, e ->
            if(e == null && results!=null){
                callback(results,e)
            }else{
                Log.e("no hay datos", "no hay datos" + e)
                callback(null,e)
            }
        }
    }

    /**
     * One cloud call can answer in two shapes. A response holding the categories key is treated as
     * a category listing and goes only to callbackCategories. Any other successful response is
     * treated as a product listing for callbackProduct. Errors and empty answers reach
     * callbackCategories as null, so callbackProduct runs only on success.
     */
    fun loadProducts(categoryId: String?, callbackCategories: (categories: ArrayList<Category>?) -> Unit,
                    callbackProduct:(products: ArrayList<Product>)->Unit) {
        val params = HashMap<String, Any?>()
        val app = BelretraApp.instance!!
        params[businessIdKey] = app.preferences.getString(BelretraApp.businessIdKey, app.packageName)
        // With a null categoryId no category key is put in the map at all, rather than a null
        // value.
        categoryId?.let { params[KeyNames.categoryKey] = it }
        // Requires a store already chosen in the cart. With Cart.store null, this line throws
        // before any request is made.
        params[KeyNames.pointSaleKey] = Cart.store!!.objectId
        ParseCloud.callFunctionInBackground<HashMap<String, Any?>>(
                FunctionNames.productsFunction, params)
        { results, e ->
            if (e==null && results!=null) {

                if (results.containsKey(KeyNames.categoriesKey)) {
                    callbackCategories(results[KeyNames.categoriesKey] as ArrayList<Category>?)
                }else{
                    // Products are delivered before the price map is replaced, so code running
                    // inside callbackProduct still sees the earlier Cart.productPrices.
                    callbackProduct(results[KeyNames.productsKey] as ArrayList<Product>)
                    // Prices are replaced only when the server sends them; otherwise the cart
                    // keeps the previous map.
                    if (results.containsKey(KeyNames.productsPointSaleKey)){
                        Cart.productPrices = results[KeyNames.productsPointSaleKey] as HashMap<String, Int>
                    }
                }
            }else{
                callbackCategories(null)
            }
        }
    }

     /**
      * Text search for businesses around a point. Unlike most calls here, the business id is
      * always the app's package name, never the stored preference value.
      */
     fun searchCommerce(q: String, lat: Double, lng: Double, callback: BiResultCallback<ArrayList<HashMap<String,Any>>,Exception>) {
        val params = HashMap<String, Any?>()
        params[businessIdKey] = BelretraApp.instance!!.packageName
        params[queryKey] = q
        params[latKey] = lat
        params[lngKey] = lng

         ParseCloud.callFunctionInBackground<ArrayList<HashMap<String, Any>>>(
                 FunctionNames.searchCommerceFunction, params)
         { results, e ->
             if (e==null && results!=null) {
                 callback(results,e)
             }else{
                 // On failure a log line is written and the callback gets the error.
                 // searchPointSales behaves the same way.
                 Log.e("no hay datos", "no hay datos" + e)
                 callback(null,e)
             }
         }
    }

    /**
     * Text search over the point sales of the stored business. No location is sent, so the results
     * depend only on q and the business id.
     */
    fun searchPointSales(q: String,callback:BiResultCallback<ArrayList<HashMap<String,Any>>,Exception>) {
        val params = HashMap<String, Any?>()
        val app = BelretraApp.instance!!

        params[businessIdKey] = app.preferences.getString(BelretraApp.businessIdKey, app.packageName)
        params[queryKey] = q

        ParseCloud.callFunctionInBackground<ArrayList<HashMap<String,Any>>>(
                FunctionNames.searchFunction, params)
        { results, e ->
            if (e==null && results!=null) {
                callback(results,e)
            }else{
                Log.e("no hay datos", "no hay datos" + e)
                callback(null,e)
            }

        }
    }

     /**
      * Fetches the payment methods for the stored business. A failure arrives as null results plus
      * the exception, which can itself be null when the answer was empty.
      */
     fun getPaymentMethods(callback: BiResultCallback<ArrayList<PaymentMethodLanguage>, Exception>) {
        val params = HashMap<String, Any?>()
        val app = BelretraApp.instance!!
        params[businessIdKey] = app.preferences.getString(BelretraApp.businessIdKey, app.packageName)
        ParseCloud.callFunctionInBackground<ArrayList<PaymentMethodLanguage>>(
                FunctionNames.paymentMethodsFunction, params)
        { results, e ->
            if (e==null && results!=null) {
                callback(results, e)
            }else{
                Log.e("no hay datos", "no hay datos" + e)
                callback(null, e)
            }
        }
    }


    /**
     * Loads one product by id through a direct query. It includes the modifiers with their items,
     * the modifier groups down to their items, and the category, so callers can read those
     * pointers without further fetches. Query errors are wrapped in ServiceException.
     */
    fun getProduct(productId: String?, callback: BiResultCallback<Product, ServiceException>) {
        ParseQuery.getQuery(Product::class.java)
                .whereEqualTo("objectId", productId)
                .include("modifiers.items")
                .include("modifiersGroups.modifiers.items")
                .include("category")
                .getInBackground(productId) { product, e ->
                    if (e == null) {
                        callback(product, null)
                    } else {
                        Log.e("error", e.toString())
                        callback(null, ServiceException(e))
                    }
                }
    }

    /**
     * The date string and point-sale id are passed through unchanged. Which function runs depends
     * on the stored pickup flag: true asks for pickup schedules, and false or absent asks for
     * delivery schedules.
     */
    fun getSchedules(idPointSale:String,date:String,callback:BiResultCallback<HashMap<String,Any?>,Exception>) {
        val params = HashMap<String, Any?>()
        params[KeyNames.pointSaleKey] = idPointSale
        params["date"] = date
        val app = BelretraApp.instance!!

        val name =
                if(app.preferences.getBoolean(
                BelretraApp.pickupKey, false))FunctionNames.pickUpScheduleFunction
                else FunctionNames.deliveryScheduleFunction

        ParseCloud.callFunctionInBackground<HashMap<String, Any?>>(name, params) { results, e ->
            if(e==null && results!=null) {
                callback(results,e)
            }else{
                Log.e("no hay datos", "no hay datos" + e)
                callback(null,e)
            }
        }
}

    /**
     * Asks the server to start a password reset for the email. On the failure branch the error is
     * never null, because an answer without a response is turned into the noData exception.
     */
    fun resetPassword(email: String, callback: BiResultCallback<String, Exception>) {
        val params = HashMap<String, Any?>()

        params[businessIdKey] = BelretraApp.instance!!.preferences.getString(BelretraApp.businessIdKey,
                BelretraApp.instance!!.packageName)
        params["email"] = email

        ParseCloud.callFunctionInBackground<String>(FunctionNames.resetPasswordFunction, params)
        { response, e ->
            if (e == null && response!=null) {
                callback(response, e)
            }else {
                Log.e("ERROR_Recover", e.toString())
                callback(null,e ?: noData())
            }
        }
    }

    /**
     * Checks a coupon code for a point sale and consumer. A null cartId is still put into the map
     * under its key, with a null value.
     */
    fun validateCoupon(idPointSale: String, code: String, cartId: String?, consumerId: String,
                       callback: BiResultCallback<HashMap<String,Any?>, Exception>) {
        val params = HashMap<String, Any?>()
        val app = BelretraApp.instance!!
        params[businessIdKey] = app.preferences.getString(BelretraApp.businessIdKey, app.packageName)
        params[KeyNames.pointSaleKey] = idPointSale
        params["code"] = code
        params["cartId"] = cartId
        params["consumerId"] = consumerId

        ParseCloud.callFunctionInBackground<HashMap<String,Any?>>(FunctionNames.validateCouponFunction,
                params)
        { response, e ->

            if (e == null && response!=null) {
                callback(response, e)
            }else{
                Log.e("ERROR", e.toString())
                callback(null,e)
            }
        }
    }

    /**
     * Uses the same products function as loadProducts, but sends a location instead of a point
     * sale, and the answer also supplies the store. Before the callback runs, this method fills
     * Cart.store with its open flags and schedules, replaces prices when they are sent, and saves
     * the server flag in preferences. The callback can therefore rely on the cart describing the
     * returned store.
     */
    fun getNearbyProducts(lat: Double, lng: Double,
                          callback: BiResultCallback<ArrayList<Category>, ServiceException>) {
        val params = HashMap<String, Any?>()
        val app = BelretraApp.instance!!
        params[businessIdKey] = app.preferences.getString(BelretraApp.businessIdKey,
                app.packageName)
        params[latKey] = lat
        params[lngKey] = lng

        ParseCloud.callFunctionInBackground<HashMap<String, Any?>>(FunctionNames.productsFunction, params)
        { results, e ->
            if (e == null && results!=null) {
                Cart.store = results[KeyNames.pointSaleKey] as CustomerPointSale
                // isOpen is cast without a fallback, unlike the pickup flag below, so the response
                // has to carry it.
                Cart.store!!.isOpen = results[KeyNames.pointSaleIsOpenKey] as Boolean
                // A missing pickup flag counts as closed for pickup. For example, a null value
                // becomes false.
                Cart.store!!.isOpenForPickup = results[KeyNames.pointSaleIsOpenPickupKey] as Boolean? ?: false
                Cart.store!!.schedules =
                        results[KeyNames.pointSaleSchedulesKey] as List<CustomerPointSaleSchedule>?
                if (results.containsKey(KeyNames.productsPointSaleKey)) {
                    Cart.productPrices = results[KeyNames.productsPointSaleKey] as HashMap<String, Int>
                }
                // The server flag is stored under the same key in the preferences
                preferences.putBoolean(MainActivity.preferenceFlagKey,
                        results[MainActivity.preferenceFlagKey] as Boolean)
                // The categories entry may be absent even on success; the nullable cast then hands
                // the callback null with a null error.
                callback(results[KeyNames.categoriesKey] as ArrayList<Category>?, null)
            }else {
                // A failed or empty answer always yields a non-null ServiceException. It wraps
                // noData when the server gave no error.
                callback(null, ServiceException(e ?: noData()))
            }
        }
    }

    /**
     * Loads the consumer's addresses only after fetchUserData supplies the consumer, and returns
     * at most 100 of them. When no consumer is found, the callback receives a null result and a
     * null error.
     */
    fun getConsumerAddresses(callback: BiResultCallback<List<ConsumerAddress>, Exception>) {
        val query = ParseQuery.getQuery(ConsumerAddress::class.java)
        BelretraApp.instance!!.fetchUserData { consumer ->
            if (consumer != null) {
                query.limit = 100
                query
                        .whereEqualTo("consumer", consumer)
                        .findInBackground(callback)
            } else {
                callback(null, null)
            }
        }
    }

    /**
     * Fetches one order by id using the query built by buildOrderQuery. The result and error are
     * passed through unchanged.
     */
    fun getOrder(orderId: String?, callback: BiResultCallback<Order, Exception>) {
        Log.e("orderId", orderId)
        buildOrderQuery().getInBackground(orderId) { order, e ->
            callback(order,e)
        }
    }

    /**
     * Splits the orders answer into two lists. The ongoing entry becomes the first callback
     * argument and the delivered entry the second. Either list is null when its key is absent. An
     * error from the server skips both lists and fills only the third argument.
     */
    fun getOrders(callback: TriResultCallback<List<Order>,
            List<Order>, Exception>) {
        val params = HashMap<String, Any?>()
        params[businessIdKey] = BelretraApp.instance!!.preferences.getString(
                BelretraApp.businessIdKey, BelretraApp.instance!!.packageName)

        ParseCloud.callFunctionInBackground<HashMap<String, List<Order>>>(FunctionNames.ordersFunction, params)
        { results, e ->
            if (e != null) {
                callback(null, null, e)
            } else {

                // When there is neither an error nor a result, the callback gets an error of its own.
                if (results != null) {
                    try {
                        val ongoingOrders =
                                results[KeyNames.ongoingKey]
                        val previousOrders =
                                results[KeyNames.deliveredKey]
                        callback(
                                ongoingOrders,
                                previousOrders,
                                null)
                    } catch (error: Exception) {
                        callback(null, null, error)
                    }
                } else {
                    callback(null, null, noData())
                }
            }
        }
    }

    /**
     * Asks whether an account already uses this email. The answer and the error go through
     * unchanged, so both can be null.
     */
    fun checkAccountExists(email: String, callback: BiResultCallback<Boolean, Exception>) {


        // Always sends the package name.
        val params = mapOf("email" to email,
                businessIdKey to BelretraApp.instance!!.packageName)
        ParseCloud.callFunctionInBackground<Boolean>(
                FunctionNames.accountExistsFunction, params) { response, e ->
            callback(response, e)
        }
    }

    /**
     * Sends the score and an optional comment for an order. A null comment stays in the map as a
     * null value, and the Order returned by the function reaches the callback.
     */
    fun rateOrder(orderId: String, score: Float, comment: String?,
                  callback: BiResultCallback<Order, Exception>) {
        val params = mapOf("orderId" to orderId,
                "score" to score,
                "comment" to comment)

        ParseCloud.callFunctionInBackground<Order>(FunctionNames.rateOrderFunction, params)
        { results, e ->
            callback(results,e)
        }
    }

    /**
     * Lists the user's saved cards newest first, by createdAt descending. Query errors are wrapped
     * in ServiceException.
     */
    fun getUserCards(user: ParseUser, callback: BiResultCallback<MutableList<CreditCard>,
            ServiceException>) {
        val query = ParseQuery.getQuery(CreditCard::class.java)
        query
                .whereEqualTo("user", user)
                .addDescendingOrder("createdAt")
                .findInBackground { response,
                                    e ->
                    if (e != null) {
                        callback(null, ServiceException(e))
                    } else {
                        callback(response, null)
                    }
                }
    }

    /**
     * Reloads the business record and stores it on the app instance. Failures are ignored, so the
     * previously stored business stays in place.
     */
    fun refreshCustomer() {
            getCustomer { customer, _ ->
                if (customer != null) {
                    BelretraApp.instance?.business = customer
                }
            }
    }


    /**
     * Looks up the first Customer whose businessId equals the stored id, falling back to the
     * package name. Errors are wrapped in ServiceException.
     */
    fun getCustomer(callback: BiResultCallback<Customer, ServiceException>) {
        val app = BelretraApp.instance!!
        val businessId = app.preferences.getString(BelretraApp.businessIdKey, app.packageName)

        ParseQuery.getQuery(Customer::class.java)
                .whereEqualTo("businessId", businessId)
                .getFirstInBackground { customer, error ->
                    if (error != null) {
                        callback(null, ServiceException(error))
                    } else {
                        callback(customer, null)
                    }
                }
    }

    /**
     * Sends the card fields as plain parameters together with the business id, and passes on the
     * CreditCard the function returns. A null card with a null error is forwarded as is.
     */
    fun addCreditCard(creditCard: CreditCardData,
                      callback: BiResultCallback<CreditCard, ServiceException>) {
        val params = hashMapOf<String, Any?>(
                "holderName" to creditCard.name,
                "number" to creditCard.number,
                "verificationNumber" to creditCard.cvv,
                "expirationMonth" to creditCard.expirationMonth,
                "expirationYear" to creditCard.expirationYear
        )

        params[businessIdKey] = BelretraApp.instance!!.preferences.getString(BelretraApp.businessIdKey,
                BelretraApp.instance!!.packageName)

        ParseCloud.callFunctionInBackground<CreditCard>(
                FunctionNames.addCreditCardFunction, params)
        { card, e ->
            if (e == null) {
                callback(card, null)
            } else {
                callback(null, ServiceException(e))
            }
        }
    }

    /**
     * Takes a one-argument callback: success delivers the list, and any error or empty answer
     * becomes null. The cause of a failure is therefore not passed to the caller.
     */
    fun getPointSales(callback: ResultCallback<ArrayList<CustomerPointSale>>) {
        val params = HashMap<String, Any?>()
        val app = BelretraApp.instance!!
        params[businessIdKey] = app.preferences.getString(BelretraApp.businessIdKey, app.packageName)
        ParseCloud.callFunctionInBackground<ArrayList<CustomerPointSale>>(
                FunctionNames.pointSalesFunction, params)
        { response, e ->
            if (e == null && response!=null) {
                callback(response)
            }else{
                callback(null)
            }
        }
    }

    /**
     * Asks whether a location lies inside the coverage of the store currently in the cart, and
     * requires Cart.store to be set. The Boolean comes from the result key. Failure is reported as
     * null rather than false, so callers face three cases.
     */
    fun isInsideCoverage(lat: Double, lng: Double, callback: ResultCallback<Boolean>) {
        val params = HashMap<String, Any?>()
        params[latKey] = lat
        params[lngKey] = lng
        params[KeyNames.pointSaleKey] = Cart.store!!.objectId

        ParseCloud.callFunctionInBackground<HashMap<String, Any?>>(FunctionNames.isInsideCoverageFunction, params)
        { results, e ->
            if (e == null && results!=null) {
                callback(results[KeyNames.resultKey] as Boolean)
            }else{
                callback(null)
            }
        }
    }

    /**
     * Loads the marketplace for a location and mode. An unset or false pickup flag sends type
     * delivery, and true sends pickup. The customers, categories and marketplace entries are cast
     * without fallbacks, so a successful answer must hold all three.
     */
    fun loadMarketPlace(lat: Double, lng: Double, callback: QuadResultCallback<
            ArrayList<Customer>, ArrayList<CustomerType>, Customer, Exception>) {
        val params = HashMap<String, Any?>()
        params[latKey] = lat
        params[lngKey] = lng

        val app = BelretraApp.instance!!
        params[businessIdKey] = app.preferences.getString(BelretraApp.businessIdKey, app.packageName)

        val type = if(!BelretraApp.instance!!.preferences.getBoolean(BelretraApp.pickupKey, false))
            "delivery" else "pickup"
        params[typeKey] = type

        ParseCloud.callFunctionInBackground<HashMap<String, Any?>>(FunctionNames.marketPlaceFunction, params)
        { results, e ->
            if (e == null && results!=null) {
                val customers = results[KeyNames.customersKey] as ArrayList<Customer>
                val categories = results[KeyNames.categoriesKey] as ArrayList<CustomerType>

                val marketPlace = results[KeyNames.marketPlaceKey] as Customer
                // The marketplace record's email and phone are stored in the cart as the saved
                // order id and the consumer id. This happens before the callback, so the cart is
                // already set when it runs.
                Cart.setMarketPlaceEmail(marketPlace.email)
                Cart.marketPlacePhone = marketPlace.phone
                // Here e is known to be null, so the error slot is always null on success.
                callback(customers,categories,marketPlace,e)
            }else{
                callback(null,null,null,e)
            }
        }
    }

    /**
     * Cloud function names, each matching a function on the server. getProducts serves both
     * loadProducts and getNearbyProducts, which differ only in their parameters.
     */
    internal object FunctionNames {
        val addCreditCardFunction = "addCreditCard"
        val ordersFunction = "orders"
        val accountExistsFunction = "accountWithEmailExists"
        val rateOrderFunction = "rateOrder"
        val productsFunction = "getProducts"
        val pointSalesFunction = "getPointSales"
        private val addressesPaymentMethodsFunction = "getAddressesPaymentMethods"
        val isInsideCoverageFunction = "isInsideCoverage"
        val marketPlaceFunction = "businessesMarketPlace"
        val searchCommerceFunction = "searchCommerce"
        val searchFunction = "search"
        val paymentMethodsFunction = "paymentMethods"
        /**
         * Delivery and pickup schedules come from separate functions, and getSchedules picks
         * between these two.
         */
        val deliveryScheduleFunction = "getSchedulesDeliveryPointSale"
        val pickUpScheduleFunction = "getSchedulesPointSale"
        val validateCouponFunction = "validateCoupon"
        val pickUpPointSalesFunction = "getPointSalesPickUp"
        val resetPasswordFunction = "resetPassword"
    }

    /**
     * Keys shared by request parameters and response maps. pointSale is a request parameter
     * holding an objectId, and in getNearbyProducts it is also a response entry holding a
     * CustomerPointSale.
     */
    object KeyNames {
        val categoriesKey = "categories"
        val categoryKey = "category"
        val pointSaleKey = "pointSale"
        val pointSaleSchedulesKey = "pointSaleSchedules"
        val productsKey = "products"
        /**
         * Response entry cast to a HashMap from String to Int. When present, it replaces
         * Cart.productPrices in both product calls.
         */
        val productsPointSaleKey = "productsPointSale"
        val pointSaleIsOpenKey = "pointSaleIsOpen"
        val pointSaleIsOpenPickupKey = "pointSaleIsOpenPickup"
        val resultKey = "result"
        val customersKey = "customers"
        val marketPlaceKey = "marketPlace"
        val ongoingKey = "ongoing"
        val deliveredKey = "delivered"
        private val languageCodeKey = "languageCode"
        private val methodsKey = "methods"
        private val addressesKey = "addresses"
        private val customerKey = "customer"

    }


}//fin objec
