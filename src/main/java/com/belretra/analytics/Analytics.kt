/*
 * Sends app events to Mixpanel, Facebook app events and Keen, with every property map first
 * enriched with shared business, platform, store and marketplace values. The Keen client is built
 * in the initializer, while the Mixpanel and Facebook loggers and the marketplace flag are created
 * lazily from the app singleton's resources on first use. Each tracked event flows through
 * addDefaultProperties, then becomes a JSONObject for Mixpanel and a Bundle for Facebook, and is
 * optionally sent to Keen. Consumer identity reaches Mixpanel through identifyConsumer and
 * setConsumerProfile, and reaches Keen as a global "user" property set by runWithConsumer.
 */
package com.belretra.analytics

import android.os.Bundle
import com.belretra.BelretraApp
import com.belretra.cart.Cart
import com.belretra.model.parse.Consumer
import com.facebook.appevents.AppEventsLogger
import com.inoutdelivery.superpet.R
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.parse.ParseUser
import io.keen.client.android.AndroidKeenClientBuilder
import io.keen.client.java.KeenClient
import io.keen.client.java.KeenProject
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import org.json.JSONObject

object Analytics {

    /**
     * Set only by the initializer; the safe calls below treat a null client as "skip Keen".
     */
    var keenClient: KeenClient? = null
        private set

    /**
     * Lazy, so the app singleton must exist before the first event is logged, not when this object
     * is loaded.
     */
    val fbAppEventsLogger: AppEventsLogger by lazy {
        AppEventsLogger.newLogger(BelretraApp.getInstance()!!)
    }

    val mixpanel: MixpanelAPI by lazy {
        MixpanelAPI.getInstance(BelretraApp.getInstance()!!, BelretraApp.getInstance()!!.getString(R.string.mixpanel_key))
    }

    /**
     * Read once from a boolean resource; it decides whether marketPlaceId is added to events and
     * the value sent as the marketPlace profile property.
     */
    val isMarketPlace: Boolean by lazy {
        BelretraApp.getInstance()!!.resources.getBoolean(R.bool.is_market_place)
    }

    /**
     * Keys shared by every service; the same key string appears in the Mixpanel JSON, the Facebook
     * Bundle and the Keen map.
     */
    object PropertyNames {
        val productId = "ProductId"
        val email = "Email"
        val amount = "Amount"
        val facebook = "Facebook"
        val categoryId = "CategoryId"
        val productName = "ProductName"
        val price = "Price"
        val categoryName = "CategoryName"
        val pointSaleId = "PointSaleId"
        val pointSaleName = "PointSaleName"
        val addressName = "AddressName"
        val addressCity = "AddressCity"
        val addressCountry = "AddressCountry"
        val addressPostalCode = "AddressPostalCode"
        val addressDescription = "AddressDescription"
        val authProvider = "AuthProvider"
        val businessId = "BusinessId"
        val marketPlaceId = "MarketPlaceId"
        val os = "OS"
        private val paymentMethodId = "PaymentMethodId"
        val orderId = "OrderId"
        val address = "Address"
        val addressLatitude = "AddressLatitude"
        val addressLongitude = "AddressLongitude"
        private val paymentMethodName = "PaymentMethodName"
        val latLng = "LatLng"
        val modifierGroupsIds = "ModifierGroupsIds"
        val modifierGroupsNames = "ModifierGroupsNames"
        val modifierGroupsModifiersIds = "ModifierGroupsModifiersIds"
        val modifierGroupModifiersNames = "ModifierGroupModifiersNames"
        val modifierGroupModifierItemsIds = "ModifierGroupModifierItemsIds"
        val modifierGroupModifierItemsNames = "ModifierGroupModifierItemsNames"
        val modifiersIds = "ModifiersIds"
        val modifiersNames = "ModifiersNames"
        val modifierItemsIds = "ModifierItemsIds"
        val modifierItemsNames = "ModifierItemsNames"
        private val deliveryCost = "DeliveryCost"
        val score = "Score"
    }

    /**
     * Event names passed as eventName; createOrder and itemPurchase also trigger revenue tracking
     * in the methods below.
     */
    object EventNames {
        val emptyCart = "EmptyCart"
        val removeItem = "RemoveItem"
        val addItem = "AddItem"
        val productComboScreen = "ProductComboScreen"
        val itemPurchase = "ItemPurchase"
        val productsScreen = "ProductsScreen"
        val logout = "Logout"
        val leftMenuClose = "LeftMenuClose"
        val leftMenuOpen = "LeftMenuOpen"
        val collapseCart = "CollapseCart"
        val consumerAddressesScreen = "ConsumerAddressesScreen"
        val register = "Register"
        val appLoaded = "AppLoaded"
        val productDetailScreen = "ProductDetailScreen"
        val showCart = "ShowCart"
        val pointSaleClosedScreen = "PointSaleClosedScreen"
        val loginScreen = "LoginScreen"
        private val pointSaleClosed = "PointSaleClosed"
        val addressInMenuClick = "AddressInMenuClick"
        private val productsLoaded = "ProductsLoaded"
        private val categoryInMenuClick = "CategoryInMenuClick"
        val profileScreen = "ProfileScreen"
        val businessSelected = "BusinessSelected"
        val helpClick = "HelpClick"
        val profileInMenuClick = "ProfileInMenuClick"
        val promotionClick = "PromotionClick"
        private val outOfCoverage = "OutOfCoverage"
        val orderConfirmationScreen = "OrderConfirmationScreen"
        private val paymentMethodSelected = "PaymentMethodSelected"
        val outOfCoverageScreen = "OutOfCoverageScreen"
        val orderRating = "OrderRating"
        private val newAddressScreen = "NewAddressScreen"
        val login = "Login"
        val orderRatingScreen = "OrderRatingScreen"
        val addressSaved = "AddressSaved"
        val addressSelected = "AddressSelected"
        val completeAddressScreen = "CompleteAddressSrcreen"
        val consumerAddressesLoaded = "ConsumerAddressesLoaded"
        val createOrder = "CreateOrder"

    }

    /**
     * This runs on first access to Analytics, so BelretraApp must already exist. Keen's global
     * user properties are filled in later, once user data is fetched.
     */
    init {
        val resources = BelretraApp.getInstance()!!.resources
        // The client must exist before runWithConsumer runs, because that call may set global
        // properties on it.
        this.keenClient = AndroidKeenClientBuilder(BelretraApp.getInstance()!!).build()
        this.keenClient!!.defaultProject = KeenProject(resources.getString(R.string.keen_project_id), resources.getString(R.string.keen_write_key), resources.getString(R.string.keen_read_key))
        // With no consumer passed, this waits for the app's user fetch before filling in Keen's
        // user properties.
        runWithConsumer(null)
    }

    /**
     * Links the Parse user's objectId to the current Mixpanel identity, then sets the Keen user
     * properties directly from this consumer.
     */
    fun identifyConsumer(consumer: Consumer) {
        Analytics.mixpanel.alias(consumer.user.objectId, null)
        runWithConsumer(consumer)
    }

    fun setConsumerProfile(consumer: Consumer) {
        Analytics.mixpanel.identify(consumer.user.objectId)
        Analytics.mixpanel.people.set("\$name", consumer.name)
        Analytics.mixpanel.people.set("\$email", consumer.email)
        Analytics.mixpanel.people.set("\$phone", consumer.phone)
        Analytics.mixpanel.people.set("\$BusinessId", BelretraApp.getInstance()!!.preferences.getString(BelretraApp.businessIdKey, BelretraApp.getInstance()!!.packageName))
        Analytics.mixpanel.people.set("\$marketPlace", isMarketPlace)
        // Refreshes Keen's global user from a fresh fetch rather than from the consumer passed in.
        runWithConsumer(null)
        MixpanelAPI.getInstance(BelretraApp.getInstance()!!, BelretraApp.getInstance()!!.getString(R.string.mixpanel_key))
        // People updates are tied to the same objectId used by identify above, and push handling
        // is started with the sender id resource.
        Analytics.mixpanel.people.identify(consumer.user.objectId)
        Analytics.mixpanel.people.initPushHandling(BelretraApp.getInstance()!!.getString(R.string.google_id_sender))
    }

    /**
     * Mutates and returns the same map, so callers of the HashMap overload of trackEvent see these
     * keys added to their own map.
     */
    private fun addDefaultProperties(props: HashMap<String, Any?>): HashMap<String, Any?> {
        props.put(PropertyNames.businessId, BelretraApp.getInstance()!!.preferences.getString(BelretraApp.businessIdKey, BelretraApp.getInstance()!!.packageName))
        props.put(PropertyNames.os, "Android")
        val pointSale = Cart.store
        // Store id and name are added only while Cart has a store, so events sent before a store
        // is chosen carry no point-of-sale keys.
        if (pointSale != null) {
            props.put(PropertyNames.pointSaleId, Cart.store?.objectId)
            props.put(PropertyNames.pointSaleName, Cart.store?.name)
        }
        if (isMarketPlace) {
            props.put(PropertyNames.marketPlaceId, BelretraApp.getInstance()!!.packageName)
        }
        return props
    }

    fun runWithConsumer(consumer: Consumer?) {
        val closure: (Consumer) -> Unit = { consumer ->
            if (ParseUser.getCurrentUser() != null) {
                val user = hashMapOf(
                        "id" to ParseUser.getCurrentUser().objectId,
                        "name" to consumer.name,
                        "email" to consumer.email,
                        "phone" to consumer.phone,
                        "nameSlug" to consumer.name.toLowerCase()
                )
                keenClient?.setGlobalProperties(hashMapOf<String, Any>("user" to user))
            }

        }
        // A non-null consumer is used at once, and a null fetch result leaves the Keen properties
        // unchanged.
        if (consumer != null) {
            closure(consumer)
        } else {
            // Without a consumer, wait for the app to load the current user's data
            BelretraApp.getInstance()!!.fetchUserData { if (it != null) closure(it) }
        }
    }

    /**
     * Int, Double and Long keep their types and anything else becomes a string, e.g. Price 1500
     * becomes putInt("Price", 1500), and a null value becomes the string "null".
     */
    fun toBundle(props: HashMap<String, Any?>): Bundle {
        val bundle = Bundle()
        for (param in props) {
            if (param.value is Int) {
                bundle.putInt(param.key, param.value as Int)
            } else if (param.value is Double) {
                bundle.putDouble(param.key, param.value as Double)
            } else if (param.value is Long) {
                bundle.putLong(param.key, param.value as Long)
            } else {
                bundle.putString(param.key, param.value.toString())
            }
        }
        return bundle
    }

    /**
     * Copies the map into a new HashMap, so the caller's map is not changed by the default
     * properties.
     */
    fun trackEvent(eventName: String, props: Map<String, Any?>, sendToKeen: Boolean = false): Unit = trackEvent(eventName, HashMap(props), sendToKeen)

    /**
     * The default props argument is a new empty map on each call, so defaults do not build up
     * between calls.
     */
    fun trackEvent(eventName: String, props: HashMap<String, Any?> = HashMap(), sendToKeen: Boolean = false) {
        addDefaultProperties(props)
        val params = JSONObject()
        for (entry in props.entries) {
            params.put(entry.key, entry.value)
        }

        Analytics.mixpanel.track(eventName, params)
        // Keen is opt-in per call; Mixpanel and Facebook always receive the event.
        if (sendToKeen)
            Analytics.keenClient?.addEventAsync(eventName, props)
        // For createOrder, the price property must be an Int, because it is cast to Int for both
        // the Mixpanel charge and the Facebook purchase.
        if (eventName.equals(Analytics.EventNames.createOrder)) {
            Analytics.mixpanel.people.trackCharge((props[PropertyNames.price] as Int).toDouble(), createTimeProperties())
            // Logs a purchase in a fixed currency instead of a plain event, so createOrder is not
            // also sent through logEvent.
            Analytics.fbAppEventsLogger.logPurchase(BigDecimal((props[PropertyNames.price] as Int).toDouble()), Currency.getInstance("COP"), toBundle(props))
        } else {
            Analytics.fbAppEventsLogger.logEvent(eventName, toBundle(props))
        }

    }

    /**
     * Events and propList are paired by position, so propList needs at least as many entries as
     * events, and each of those maps is mutated with the default properties.
     */
    fun trackEvents(events: List<String>, propList: List<HashMap<String, Any?>>) {
        var index = 0
        events.forEach { eventName ->
            val props = addDefaultProperties(propList[index])
            val params = JSONObject()
            for (entry in props.entries) {
                params.put(entry.key, entry.value)
            }
            Analytics.mixpanel.track(eventName, params)
            // Only itemPurchase entries record a Mixpanel charge, which needs an Int price, and
            // are queued for Keen; other events go only to Mixpanel and Facebook.
            if (eventName.equals(EventNames.itemPurchase)) {
                Analytics.mixpanel.people.trackCharge((props[PropertyNames.price] as Int).toDouble(), createTimeProperties())
                Analytics.keenClient?.queueEvent(eventName, props)
            }

            Analytics.fbAppEventsLogger.logEvent(eventName, toBundle(props))
            index++
        }
        // One flush after the loop sends every queued itemPurchase event as a single batch.
        Analytics.keenClient?.sendQueuedEventsAsync()
    }

    /**
     * Uses the device's default time zone with a 24-hour pattern, giving strings like
     * year-month-day hour:minute:second.
     */
    fun createTimeProperties(): JSONObject {
        val json = JSONObject()
        json.put("\$time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().time))
        return json
    }
}
