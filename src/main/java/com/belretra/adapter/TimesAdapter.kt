/*
 * Shows a list of time strings, inflating a new single-text row for each position.
 */
package com.belretra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.inoutdelivery.superpet.R

class TimesAdapter(context: Context, private val mItems: ArrayList<String>?) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        // The list is declared nullable, but every member dereferences it with !!, so a null list
        // throws as soon as the adapter is asked for its count.
        return mItems!!.size
    }

    override fun getItem(position: Int): Any = mItems!![position]

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val convertViewTmp = inflater.inflate(R.layout.item_list_times, parent, false)
        var title: TextView = convertViewTmp.findViewById(R.id.name)
        title.text = mItems!![position]

        return convertViewTmp
    }
}
