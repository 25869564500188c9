/*
 * Boots the app's libraries, keeps app-wide state and caches the signed-in user's Consumer record.
 * Parse subclasses are registered and the local datastore is enabled before Parse.initialize, and
 * the user fetch and installation save run only after that. fetchUserData queries the Consumer
 * whose "user" field is the current ParseUser. FirstFetchCallback then stores the result through
 * setUserData, which updates both the instance cache and the companion's currentUserData, and
 * refreshes Crashlytics before the caller's callback runs. Activity lifecycle callbacks track the
 * paused flag and the last resumed activity, and the companion exposes the instance statically.
 */
package com.belretra

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.belretra.analytics.Analytics
import com.belretra.cart.Cart as CurrentCart
import com.belretra.model.parse.Category
import com.belretra.model.parse.CategoryType
import com.belretra.model.parse.Consumer
import com.belretra.model.parse.ConsumerAddress
import com.belretra.model.parse.Cart
import com.belretra.model.parse.CreditCard
import com.belretra.model.parse.Customer
import com.belretra.model.parse.CustomerPointSale
import com.belretra.model.parse.CustomerPointSaleSchedule
import com.belretra.model.parse.CustomerType
import com.belretra.model.parse.Modifier
import com.belretra.model.parse.ModifierGroup
import com.belretra.model.parse.ModifierItem
import com.belretra.model.parse.Order
import com.belretra.model.parse.OrderItem
import com.belretra.model.parse.OrderItemModifier
import com.belretra.model.parse.OrderItemModifierGroup
import com.belretra.model.parse.OrderState
import com.belretra.model.parse.PaymentMethod
import com.belretra.model.parse.PaymentMethodLanguage
import com.belretra.model.parse.Product
import com.belretra.model.parse.ProductPointSale
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.inoutdelivery.superpet.R
import com.parse.GetCallback
import com.parse.Parse
import com.parse.ParseException
import com.parse.ParseFacebookUtils
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class BelretraApp : AppBase(), Application.ActivityLifecycleCallbacks {
	
	/**
	 * Set to true by every activity pause and back to false by the next resume, so it is briefly
	 * true while switching between activities.
	 */
	private var paused: Boolean = false
	
	/**
	 * Only onActivityResumed writes this.
	 */
	var currentActivity: Activity? = null
		private set
	var business: Customer? = null

	
	var businessList: ArrayList<Customer> = arrayListOf()
	var customerTypes: ArrayList<CustomerType> = arrayListOf()
	var categories: ArrayList<Category> = arrayListOf()
	
	/**
	 * Both this and editor open the same "BusinessPref" file.
	 */
	val preferences: SharedPreferences by lazy {
		applicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE)
	}
	
	/**
	 * A single Editor created on first use and shared for the app's lifetime; its changes reach
	 * the file only after commit or apply.
	 */
	val editor: SharedPreferences.Editor by lazy {
		applicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
	}
	
	override fun onCreate() {
		// Assigned before super.onCreate, so the instance!! read further down and anything else
		// run during startup can see it.
		instance = this
		// Runs AppBase.onCreate, which starts Crashlytics before setCrashlyticsUser can be called
		// later in this method.
		super.onCreate()
		
		Fresco.initialize(this)
		
		// Parse needs every subclass registered before initialize, so that queries such as the
		// Consumer lookup return the typed classes.
		ParseObject.registerSubclass(Category::class.java)
		ParseObject.registerSubclass(CategoryType::class.java)
		ParseObject.registerSubclass(ConsumerAddress::class.java)
		ParseObject.registerSubclass(CreditCard::class.java)
		ParseObject.registerSubclass(Customer::class.java)
		ParseObject.registerSubclass(CustomerPointSale::class.java)
		ParseObject.registerSubclass(CustomerPointSaleSchedule::class.java)
		ParseObject.registerSubclass(Consumer::class.java)
		ParseObject.registerSubclass(Order::class.java)
		ParseObject.registerSubclass(OrderItem::class.java)
		ParseObject.registerSubclass(OrderItemModifier::class.java)
		ParseObject.registerSubclass(OrderItemModifierGroup::class.java)
		ParseObject.registerSubclass(OrderState::class.java)
		ParseObject.registerSubclass(Cart::class.java)
		ParseObject.registerSubclass(PaymentMethod::class.java)
		ParseObject.registerSubclass(PaymentMethodLanguage::class.java)
		ParseObject.registerSubclass(Product::class.java)
		ParseObject.registerSubclass(ProductPointSale::class.java)
		ParseObject.registerSubclass(Modifier::class.java)
		ParseObject.registerSubclass(ModifierGroup::class.java)
		ParseObject.registerSubclass(ModifierItem::class.java)
		ParseObject.registerSubclass(CustomerType::class.java)
		// Must run before Parse.initialize.
		Parse.enableLocalDatastore(applicationContext)
		Parse.initialize(Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(null)
				.server(getString(R.string.parse_server_url)).build())

		
		registerActivityLifecycleCallbacks(this);
		
		// When custom_project_font is false only the font attribute is configured; when it is
		// true, project_font also becomes the default font.
		if (!resources.getBoolean(R.bool.custom_project_font)) {
			CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
					.setFontAttrId(R.attr.fontPath)
					.build())
		} else {
			CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
					.setDefaultFontPath(getString(R.string.project_font))
					.setFontAttrId(R.attr.fontPath)
					.build())
		}
		
		
		// ParseFacebookUtils is started only after the Facebook SDK reports that it has finished
		// initializing.
		FacebookSdk.sdkInitialize(applicationContext, object : FacebookSdk.InitializeCallback {
			override fun onInitialized() {
				ParseFacebookUtils.initialize(applicationContext)
			}
		})
		

		// The property is read only for the side effect of the access; the value is discarded.
		Analytics.mixpanel
		
		// Captured before the fetch so the callback can pass it to Crashlytics as the user
		// identifier.
		val user = ParseUser.getCurrentUser()
		fetchUserData { consumer ->  consumer?.let {
			setCrashlyticsUser(it, user)
			Analytics.setConsumerProfile(it)
		}
		}
		ParseInstallation.getCurrentInstallation().saveInBackground()
		// For a signed-in user the installation is linked to the user and saved a second time.
		user?.saveUserToInstallation()
		
		// Stores the package name as the business id; commit writes it synchronously.
		editor.putString(businessIdKey, instance!!.packageName)
		editor.commit()
		
	}
	
	/**
	 * A null value means either nothing has been fetched yet or no Consumer matched, so a user
	 * with no Consumer record triggers a new query on each call.
	 */
	private var userData: Consumer? = null
	
	
	/**
	 * With a signed-in user and no cached value, the Consumer is queried in the background and the
	 * callback runs later. Otherwise the callback runs at once with the cached value, and the
	 * cache is cleared first if nobody is signed in.
	 */
	fun fetchUserData(callback: (Consumer?) -> Unit) {
		if (userData == null && ParseUser.getCurrentUser() != null) {
			ParseQuery.getQuery(Consumer::class.java)
					.whereEqualTo("user", ParseUser.getCurrentUser())
					.getFirstInBackground(FirstFetchCallback(this, callback))
		} else {
			if (ParseUser.getCurrentUser() == null) {
				setUserData(null)
			}
			callback(userData)
		}
	}
	
	fun clearUserData() {
		setUserData(null)
	}
	
	val isPaused: Boolean
		get() {
			return paused
		}
	
	/**
	 * Example: e-mail "u1" with package "a.b" gives the username "u1a.b".
	 */
	fun usernameFor(email: String): String = email + packageName
	
	override fun onActivityPaused(activity: Activity) {
		paused = true
	}
	
	/**
	 * When consumer is null, Crashlytics keeps its earlier email and name, because
	 * setCrashlyticsUser skips them.
	 */
	private fun setUserData(consumer: Consumer?) {
		userData = consumer
		currentUserData = consumer
		setCrashlyticsUser(consumer, ParseUser.getCurrentUser())
	}
	
	override fun onActivityStarted(activity: Activity) {}
	
	override fun onActivityDestroyed(activity: Activity) {
		// The Mixpanel queue is flushed each time any activity is destroyed.
		com.belretra.analytics.Analytics.mixpanel.flush()
	}
	
	override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
	
	override fun onActivityStopped(activity: Activity) {}
	
	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
	
	override fun onActivityResumed(activity: Activity?) {
		paused = false
		activity?.let {
			currentActivity = activity
		}
	}
	
	/**
	 * The ParseException is ignored, so a failed query caches null just like a query with no
	 * match. The Consumer is also attached to the cart address before the callback runs.
	 */
	class FirstFetchCallback(private val owner: BelretraApp, private val callback: (Consumer?) -> Unit) : GetCallback<Consumer> {
		
		override fun done(consumer: Consumer?, e: ParseException?) = onFetched(consumer, e)
		
		/**
		 * Internal, so code in the same module can call it directly without going through a Parse
		 * query.
		 */
		internal fun onFetched(consumer: Consumer?, e: ParseException?) {
			owner.setUserData(consumer)
			if (consumer != null && CurrentCart.deliveryAddress != null) {
				CurrentCart.deliveryAddress!!.consumer = consumer
			}
			callback(consumer)
		}
	}
	
	companion object AppAccessor {
		val prefName = "BusinessPref"
		val businessIdKey = "BusinessId"
		val pickupKey = "pickup"
		val tutorialKey = "showTutorial"
		
		/**
		 * JvmField exposes this as a static field for Java callers. getInstance returns the same
		 * value and can be null before onCreate runs.
		 */
		@JvmField var instance: BelretraApp? = null
		fun getInstance(): BelretraApp? = instance
		
		/**
		 * Kept in step with userData by setUserData; consumer is a read-only view of it.
		 */
		var currentUserData: Consumer? = null
		val consumer: Consumer? get() = currentUserData
		
		/**
		 * The first read caches the instance for good, and that read throws if it happens before
		 * onCreate has set instance.
		 */
		val app: BelretraApp by lazy {
			instance!!
		}
	}
}
