/*
 * Turns search results, each a map with image and name entries, into rows for an AdapterView. A
 * row shows the name, and when the entry holds a ParseFile it also shows an image loaded from the
 * file's URL through ImageLoaderManager. Without an image the image view is hidden.
 */
package com.belretra.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.belretra.imageloader.ImageLoaderManager
import com.belretra.view.hideView
import com.belretra.view.showView
import com.inoutdelivery.superpet.R
import com.parse.ParseFile
import android.net.Uri
import java.util.ArrayList
import java.util.HashMap

class SearchResultAdapter(private var context: Context, private val mItems: ArrayList<HashMap<String, Any>>) : BaseAdapter() {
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
        val view = inflater.inflate(R.layout.item_result_search, parent, false)
        val imageView = view.findViewById<ImageView>(R.id.result_image)
        val nameView = view.findViewById<TextView>(R.id.result_name)
        // An absent image entry gives null, while a value of any other type fails the cast with an
        // exception.
        val image = mItems[position]["image"] as ParseFile?
        if (image != null) {
            imageView.showView()
            imageView.setImageBitmap(null)
            ImageLoaderManager.displayImage(Uri.parse(image.url).toString(), imageView, ImageLoaderManager.createDisplayImageOptions()!!)
        } else {
            imageView.hideView()
        }
        // A missing name entry shows as the text null, because toString on a null value returns
        // that string.
        nameView.text = mItems[position]["name"].toString()
        return view
    }
}
