/*
 * Supplies an AdapterView with one inflated row per customer point of sale, showing its name and
 * address.
 */
package com.belretra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.belretra.model.parse.CustomerPointSale
import com.inoutdelivery.superpet.R

class PointSaleAddressAdapter(context: Context, private val items: List<CustomerPointSale>?) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        // The items list must be non-null before the adapter is queried, since the count and every
        // lookup dereference it with !!.
        return items!!.size
    }

    override fun getItem(position: Int): Any {
        return items!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on each call and filled from the item at position.
        val view = inflater.inflate(R.layout.item_point_sale_address, parent, false)
        val nameText = view.findViewById<TextView>(R.id.name)
        val addressText = view.findViewById<TextView>(R.id.address)
        nameText.text = items!![position].name
        addressText.text = items[position].address
        return view
    }
}
