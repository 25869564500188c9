/*
 * Shows one customer with a name, a picture and a comma-separated list of its types' names. Each
 * constructor inflates the layout, and the child views are looked up lazily afterwards; bind fills
 * them from a Customer each time the view is reused.
 */
package com.belretra.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.belretra.model.parse.Customer
import com.facebook.drawee.view.SimpleDraweeView
import com.inoutdelivery.superpet.R

class CustomerItemView: RelativeLayout {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    val name: TextView by lazy {
        findViewById(R.id.name) as TextView
    }
    val image: SimpleDraweeView by lazy {
        findViewById(R.id.image) as SimpleDraweeView
    }
    val container: RelativeLayout by lazy {
        findViewById(R.id.category_container) as RelativeLayout
    }
    val categories: TextView by lazy {
        findViewById(R.id.categories) as TextView
    }

    fun initView() {
        LayoutInflater
                .from(context)
                .inflate(R.layout.customer_item_view, this, true)
    }

    fun bind(customer: Customer) {
        name.setText(customer.name)
        val image_file = customer.image
        if(image_file != null) {
            image.setImageURI(Uri.parse(image_file.getUrl()))
        }
        // Reset first so text from a previously bound customer does not survive.
        categories.text = ""
        val types = customer.types
        if(types != null && !types.isEmpty()) {
            var type_list = ""
            // Entries lacking a name key are skipped, and the separator goes only between names,
            // e.g. types A, unnamed, B give "A, B".
            types.forEachIndexed{ i, obj ->
                if(obj.containsKey("name")) {
                    if(type_list.isNotEmpty()) type_list += ", "
                    type_list += obj.name
                }
            }
            categories.setText(type_list)
            // If no entry had a name, the empty string is still set and the view is still shown.
            showView(categories)
        } else {
            hideView(categories)
        }

    }
}
