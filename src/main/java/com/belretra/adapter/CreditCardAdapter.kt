/*
 * Lists saved credit cards with a brand logo, an expiry and last-four line, a radio icon marking
 * the default card, and a left swipe that reveals a delete area. All binding happens inside the
 * type check in getView, so a card without a type shows only the bare inflated layout. Deleting
 * changes the list passed in by the caller.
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
import com.daimajia.swipe.SwipeLayout
import com.belretra.model.parse.CreditCard
import com.inoutdelivery.superpet.R

class CreditCardAdapter(private val context: Context, private val mItems: MutableList<CreditCard>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): Any {
        return mItems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val convertViewTmp = inflater.inflate(R.layout.credit_card_item, parent, false)

        val creditCard = mItems[position]
        // Everything below runs only when type is non-null; otherwise the row keeps the layout
        // defaults and has no swipe or delete handling.
        creditCard.type?.let {
            var creditCardTxt = ""
            // The text stays empty unless month, year and last four are all present; then it reads
            // month/year, four middle dots, then the last four digits.
            if (creditCard.expirationMonth != null && creditCard.expirationYear != null && creditCard.lastFour != null)
                creditCardTxt = "${creditCard.expirationMonth}/${creditCard.expirationYear} \u00b7\u00b7\u00b7\u00b7 ${creditCard.lastFour}"

            val title = convertViewTmp.findViewById<TextView>(R.id.text)
            title.text = creditCardTxt

            val cardLogo = convertViewTmp.findViewById<ImageView>(R.id.credit_card_icon)
            // Brand matching uses case-insensitive substring checks in this order, and the first
            // match wins: "MasterCard" lowercases to "mastercard" and hits "master". Both "amex"
            // and "america" pick the amex logo, and anything else falls back to the generic card
            // icon.
            if (it.toLowerCase().contains("master"))
                cardLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.mastercard))
            else if (it.toLowerCase().contains("visa"))
                cardLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.visa))
            else if (it.toLowerCase().contains("diners"))
                cardLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.diners))
            else if (it.toLowerCase().contains("amex"))
                cardLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.amex))
            else if (it.toLowerCase().contains("america"))
                cardLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.amex))
            else cardLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.credit))

            val radio = convertViewTmp.findViewById<ImageView>(R.id.credit_card_radio)

            // The default flag only chooses between the on and off radio images.
            if (creditCard.default) {
                radio.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.radio_button_on))
            } else {
                radio.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.radio_button_off))
            }

            val swipeLayout: SwipeLayout = convertViewTmp.findViewById(R.id.content_item_card)
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown)
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertViewTmp.findViewById(R.id.bottom_wrapper))

            // Tapping the revealed area deletes the card
            val bottomWrapper: View = convertViewTmp.findViewById(R.id.bottom_wrapper)
            // Same delete path as the address list: delete() on the model, removal from the list,
            // then a refresh.
            bottomWrapper.setOnClickListener {
                mItems[position].delete()
                mItems.removeAt(position)
                notifyDataSetChanged()
            }
        }

        return convertViewTmp
    }
}
