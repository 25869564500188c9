/*
 * Shows a list of consumer addresses, each row showing the description and address fields, with a
 * left-edge swipe that reveals a delete area. The adapter reads and changes the list it was given,
 * so removals here are visible to whoever owns that list.
 */
package com.belretra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.daimajia.swipe.SwipeLayout
import com.belretra.model.parse.ConsumerAddress
import com.inoutdelivery.superpet.R

class AddressAdapter(context: Context, private val mItems: ArrayList<ConsumerAddress>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): Any = mItems[position]

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A fresh row is inflated on every call and convertView is not reused, so each row's click
        // listener is attached to a view built for this position only.
        val convertViewTmp = inflater.inflate(R.layout.consumer_address_item_view, parent, false)

        var title: TextView = convertViewTmp.findViewById(R.id.name)
        var address: TextView = convertViewTmp.findViewById(R.id.address)

        title.text = mItems[position].get("description").toString()

        address.text = mItems[position].get("address").toString()

        var swipeLayout: SwipeLayout = convertViewTmp.findViewById(R.id.content_item_address)
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown)
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertViewTmp.findViewById(R.id.bottom_wrapper))

        // Tapping the revealed area deletes the address
        var bottomWrapper: View = convertViewTmp.findViewById(R.id.bottom_wrapper)
        // Deletion calls delete() on the model, removes the entry from the backing list, then
        // refreshes so the count drops by one and later rows shift up.
        bottomWrapper.setOnClickListener {
            mItems[position].delete()
            mItems.removeAt(position)
            notifyDataSetChanged()
        }

        return convertViewTmp
    }

}
