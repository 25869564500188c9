/*
 * Feeds payment methods to an AdapterView, inflating one row per position with the method name and
 * a radio image marking the method chosen in Cart. With the is_inCasa flag on, the last row is
 * relabelled as a wire transfer and shows a description. Each row carries its payment method as
 * its view tag.
 */
package com.belretra.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.belretra.cart.Cart
import com.belretra.model.parse.PaymentMethodLanguage
import com.inoutdelivery.superpet.R
import java.util.ArrayList

class PaymentMethodAdapter(private val context: Context, private val mItems: ArrayList<PaymentMethodLanguage>?)
    : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        // The list must be non-null before the adapter is queried, since every accessor
        // dereferences it with !!.
        return mItems!!.size
    }

    override fun getItem(position: Int): Any {
        return mItems!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = inflater.inflate(R.layout.item_method_payment, parent, false)
        val radio = view.findViewById<ImageView>(R.id.radio_button)
        val title = view.findViewById<TextView>(R.id.name)
        val descPayment = view.findViewById<TextView>(R.id.description_payment)
        title.text = mItems!![position].method?.name

        // With nothing chosen in Cart, the radio keeps whatever image the layout defines. Matching
        // compares objectId values, not object identity.
        if (Cart.paymentMethod != null) {
            val selectedMethod = Cart.paymentMethod!!
            if (selectedMethod.objectId == mItems!![position].method?.objectId) {
                radio.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.radio_button_on))
            } else {
                radio.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.radio_button_off))
            }
        }

        // Example: with four methods and the flag on, only position 3 shows the wire transfer
        // text, replacing the name set above.
        if (context.resources.getBoolean(R.bool.is_inCasa) && position == (this.count - 1)) {
            title.text = context.resources.getString(R.string.wire_transfer)
            descPayment.text = context.resources.getString(R.string.wire_transfer_description)
            descPayment.visibility = View.VISIBLE
        }

        view.tag = mItems[position].method
        return view
    }
}
