/*
 * Starts Crashlytics through Fabric when the application is created, and offers helpers that tag
 * crash reports with the signed-in user and log handled exceptions.
 */
package com.belretra

import android.support.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.belretra.model.parse.Consumer
import com.parse.ParseUser
import io.fabric.sdk.android.Fabric

@Suppress("unused")
open class AppBase : MultiDexApplication() {
	
	
	/**
	 * Each argument is used only when it is non-null, so a null consumer leaves any email and name
	 * set earlier unchanged.
	 */
	fun setCrashlyticsUser(consumer: Consumer?, user: ParseUser?) {
		user?.let {
			Crashlytics.setUserIdentifier(it.objectId)
		}
		
		consumer?.let {
			Crashlytics.setUserEmail(it.email)
			Crashlytics.setUserName(it.name)
		}
	}
	
	override fun onCreate() {
		Fabric.with(this, Crashlytics());
	}
	
	fun logException(e: Throwable) {
		Crashlytics.getInstance().core.logException(e);
	}
}
