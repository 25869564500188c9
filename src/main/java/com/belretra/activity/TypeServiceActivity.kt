/*
 * Lets the user choose between delivery and pickup before shopping, and routes them by the
 * "marketplace" extra. Delivery clears the stored pickup flag, calls Cart.setReady and restarts
 * the task at MarketPlaceActivity or MainActivity. Pickup either shows PointSaleAddressFragment in
 * this screen or, in marketplace mode, stores pickup and restarts at the marketplace. The shared
 * serviceType value decides what back does: zero means no choice yet, and anything else leaves the
 * fragment view or the screen.
 */
package com.belretra.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.belretra.BelretraApp
import com.belretra.cart.Cart
import com.belretra.fragments.PointSaleAddressFragment
import com.belretra.view.hideView
import com.belretra.view.showView
import com.inoutdelivery.superpet.R

class TypeServiceActivity : BaseActivity() {
    companion object {
        /**
         * Shared by every instance of this screen; this class never sets it to a nonzero value,
         * only reads it and resets it to 0.
         */
        var serviceType = 0
    }

    val serviceDelivery by lazy { findViewById<View>(R.id.select_delivery) }
    val servicePickup by lazy { findViewById<View>(R.id.select_pickup) }
    val containerFragment by lazy { findViewById<View>(R.id.root_container) }
    val containerInit by lazy { findViewById<View>(R.id.content_init) }
    private var marketplace = false
    private var openPointSale = false

    /**
     * Created on first use, so if getInstance returns null, the !! throws from inside a click
     * handler or back press, not from onCreate.
     */
    val editor: SharedPreferences.Editor by lazy {
        val app = BelretraApp.getInstance()
        app!!.editor
    }

    fun isMarketplace(): Boolean {
        return marketplace
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_type_service)

        marketplace = intent.getBooleanExtra("marketplace", false)
        openPointSale = intent.getBooleanExtra("openPointSale", false)

        containerFragment.hideView()

        // Go straight to the point-of-sale selection when requested or already chosen in the marketplace
        if (marketplace && MarketPlaceActivity.marketPlaceFlag == "true" || openPointSale) {
            containerInit.hideView()
            containerFragment.showView()
            replaceFragment(PointSaleAddressFragment(), R.id.root_container)
        }

        loading.showView()
        serviceDelivery.setOnClickListener {
            // commit writes synchronously, so the value is stored before the next screen starts.
            editor.putBoolean(BelretraApp.pickupKey, false).commit()
            Cart.setReady()
            if (isMarketplace()) {
                MarketPlaceActivity.marketPlaceFlag = "true"
                Intent(this, MarketPlaceActivity::class.java).apply {
                    // Clearing the task removes this screen and any before it, so back cannot
                    // return here.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("typeService", true)
                }.also {
                    startActivity(it)
                }
            } else {
                MainActivity.setServiceTypeChosen("true")
                Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("typeService", true)
                }.also {
                    startActivity(it)
                }
            }
        }
        servicePickup.setOnClickListener {
            containerInit.hideView()
            // Outside marketplace mode, pickupKey is not written here and keeps whatever value it
            // had.
            if (!isMarketplace()) {
                containerFragment.showView()
                replaceFragment(PointSaleAddressFragment(), R.id.root_container)
            } else {
                editor.putBoolean(BelretraApp.pickupKey, true).commit()
                MarketPlaceActivity.marketPlaceFlag = "true"
                Intent(this, MarketPlaceActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("typeService", true)
                }.also {
                    startActivity(it)
                }
            }
        }
    }

    override fun onBackPressed() {
        // At zero, the stored pickup flag is cleared; marketplace users may leave, while others
        // only get a toast and stay until they choose.
        if (serviceType == 0) {
            editor.putBoolean(BelretraApp.pickupKey, false).commit()
            if (marketplace) {
                finish()
            } else {
                Toast.makeText(this, "Selecciona como deseas realizar tu compra.", Toast.LENGTH_SHORT)
                    .show()
            }
        } else {
            if (marketplace) {
                Intent(this, MarketPlaceActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                }.also {
                    startActivity(it)
                }
            } else {
                // Resetting to zero means the next back press takes the first branch.
                serviceType = 0
                containerFragment.hideView()
                containerInit.showView()
            }
        }
    }
}
