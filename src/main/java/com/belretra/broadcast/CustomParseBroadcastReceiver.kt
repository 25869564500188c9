/*
 * Handles Parse push notifications for the app. Opening a push routes to the home screen.
 * Receiving one first runs the default handling, then refreshes order data on whichever activity
 * the app reports as current, as long as the app is not paused. A boolean resource chooses the
 * home screen, and both notification icons use the launcher mipmap.
 */
package com.belretra.broadcast

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.belretra.BelretraApp
import com.belretra.activity.MainActivity
import com.belretra.activity.MarketPlaceActivity
import com.belretra.activity.OngoingOrdersActivity
import com.belretra.activity.openMainActivity
import com.belretra.activity.openMarketPlace
import com.inoutdelivery.superpet.R
import com.parse.ParsePushBroadcastReceiver

class CustomParseBroadcastReceiver : ParsePushBroadcastReceiver() {
    override fun onPushOpen(context: Context?, intent: Intent?) {
        //Your Activity will be opened in here.
        launchHomeScreen(context)
    }

    override fun onPushReceive(context: Context?, intent: Intent?) {
        // The base receiver runs first, so its standard handling of the push happens before any
        // screen refresh.
        super.onPushReceive(context, intent)

        val currentActivity = BelretraApp.getInstance()?.currentActivity

        // If the app instance is null, currentActivity is also null and nothing refreshes.
        // isPaused != true lets a null flag count as not paused.
        if (currentActivity != null && BelretraApp.getInstance()?.isPaused != true)
            when (currentActivity) {
                is MainActivity -> {
                    // The open detail fragment reloads its order only when it is visible. The list
                    // refresh on the next line runs either way.
                    if (currentActivity.orderDetailFragment != null && currentActivity.orderDetailFragment!!.isVisible)
                        currentActivity.orderDetailFragment!!.reloadOrder()
                    currentActivity.refreshMainScreen()
                }
                is OngoingOrdersActivity -> {
                    if (currentActivity.detailsFragment != null && currentActivity.detailsFragment!!.isVisible)
                        currentActivity.detailsFragment!!.reloadOrder()
                    currentActivity.loadOrders()
                }
                is MarketPlaceActivity -> currentActivity.loadDeliveredOrders()
            }
    }

    /**
     * Displays the market place or the MainActivity depending on whether the tenant is
     * a Market Place or a Restaurant
     */
    fun launchHomeScreen(context: Context?) {
        // A null context or missing resources falls back to false through the elvis operator, so
        // openMainActivity is called, possibly with a null context.
        if (context?.resources?.getBoolean(R.bool.is_market_place) ?: false)
            openMarketPlace(context)
        else
            openMainActivity(context)
    }

    override fun getSmallIconId(context: Context, intent: Intent): Int {
        return R.mipmap.ic_launcher
    }

    override fun getLargeIcon(context: Context, intent: Intent): Bitmap {
        return BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
    }

    override fun getNotification(context: Context, intent: Intent): Notification {
        return super.getNotification(context, intent)
    }
}
