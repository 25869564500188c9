/*
 * A dialog where the user enters a coupon code. Accept sends the code to CloudApi.validateCoupon
 * with the store id, the saved cart id and the consumer id. If a result comes back, the code and
 * its discount go into Cart and the listener is told. Cancel and a tap on the background both
 * dismiss the dialog.
 */
package com.belretra.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.Toast
import com.belretra.BelretraApp
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.inoutdelivery.superpet.R

class PromoCodeDialog : DialogFragment() {

    /**
     * Called with the accepted code after Cart already holds the coupon and its discount.
     */
    interface OnAcceptListener {
        fun onAccept(promoCode: String)
    }

    private var onAcceptListener: OnAcceptListener? = null

    fun getOnAcceptListener(): OnAcceptListener? = onAcceptListener

    fun setOnAcceptListener(mOnAcceptListener: OnAcceptListener) {
        onAcceptListener = mOnAcceptListener
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.dialog_promo_code, container, false)

        // Removes the title bar and makes the window transparent, so only the layout's own
        // background shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val cancel = rootView.findViewById<View>(R.id.cancel)
        val accept = rootView.findViewById<View>(R.id.accept)
        val promoCode = rootView.findViewById<EditText>(R.id.promotion_code)
        // The business id, which falls back to the package name, is the key under which
        // Cart.preferences keeps the cart id.
        var businessId = BelretraApp.app!!.preferences.getString(BelretraApp.businessIdKey,BelretraApp.app!!.packageName)
        // This is null when no cart is saved for that business, and null is passed on as is.
        var cartId = Cart.preferences.getString(businessId,null)

        cancel.setOnClickListener { dismiss() }

        accept.setOnClickListener {
            // Requires Cart.store and BelretraApp.consumer to be set.
            CloudApi.validateCoupon(Cart.store!!.objectId,promoCode.text.toString(),cartId,BelretraApp.consumer!!.objectId) { result, e ->
                if(result == null) {
                    Toast.makeText(activity,"Cupón no encontrado",Toast.LENGTH_SHORT).show()
                }else {
                    Cart.setCouponCode(promoCode.text.toString())
                    // The returned totalDiscount goes into Cart.couponDiscount. The cast fails
                    // unless the value is an Int.
                    Cart.couponDiscount = result.get("totalDiscount") as Int
                    // If no listener is set, Cart is still updated but the dialog stays open.
                    if (onAcceptListener != null) {
                        onAcceptListener?.onAccept(promoCode.text.toString())
                        dismiss()
                    }
                }
            }

        }
        bindBackgroundDismiss(rootView)
        return rootView
    }

    /**
     * The background view fills the area around the card, so a tap outside it closes the dialog.
     */
    fun bindBackgroundDismiss(rootView: View) {
        val view = rootView.findViewById<View>(R.id.dialog_background)

        view.setOnClickListener { view -> dismiss() }
    }
}
