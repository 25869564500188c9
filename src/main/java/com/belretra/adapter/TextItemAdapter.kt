/*
 * Shows a list of plain strings, one text row per entry, and tags each row with its string.
 */
package com.belretra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.inoutdelivery.superpet.R

class TextItemAdapter(context: Context, private val mItems: ArrayList<String>) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): Any = mItems[position]

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = inflater.inflate(R.layout.text_item, parent, false)
        val title = view.findViewById<TextView>(R.id.text)
        title.text = mItems[position]
        // The tag repeats the row's string, so code holding only the view can read its value
        // without knowing the position.
        view.setTag(mItems[position])

        return view
    }
}
