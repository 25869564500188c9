/*
 * Shows one category as a screen-wide image with an optional title. Each constructor inflates the
 * layout into this view, and the child views are looked up lazily on first use, after inflation.
 * bind sizes the image from the category's stored dimensions, falls back to the image file's
 * bounds, and then applies a resource flag to the title.
 */
package com.belretra.view

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.belretra.activity.getScreenWidth
import com.belretra.model.parse.Category
import com.facebook.drawee.view.SimpleDraweeView
import com.inoutdelivery.superpet.R

class CategoryItemView: RelativeLayout {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    /**
     * Requires the view's context to be an Activity; any other context makes the cast throw on
     * first access.
     */
    val screenWidth: Int by lazy {
        (context as Activity).getScreenWidth()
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

    fun initView() {
        LayoutInflater
                .from(context)
                .inflate(R.layout.category_item_view, this, true)
    }

    fun bind(category: Category, position: Int) {
        // Clears the earlier picture so a reused view shows nothing stale when the category has no
        // URL.
        image.setImageBitmap(null)
        name.setText(category.name)
        val image_url = category.imageUrl
        if(image_url != null) {
            image.setImageURI(Uri.parse(image_url))
        }

        val image_width = category.imageWidth
        val image_height = category.imageHeight
        if(image_width != null && image_height != null) {
            val cellWidth = screenWidth
            // Keeps the image's aspect ratio at full screen width, multiplying before the integer
            // division, e.g. 300 high and 600 wide on a 1080-pixel screen gives 300*1080/600 =
            // 540.
            val cellHeight = (image_height!!.toInt() * screenWidth) / image_width!!.toInt()
            val params = image.getLayoutParams()
            params.width = cellWidth
            params.height = cellHeight
            image.setLayoutParams(params)
            image.invalidate()
        }

        // Layout params persist between binds, so a category without dimensions takes this
        // fallback even when an earlier bind set a height.
        if ((image_width == null || image_height == null || image.getLayoutParams().height <= 0) && image_url != null) {
            //no dim given get dim from image
            val uri = Uri.parse(image_url)
            val options = BitmapFactory.Options()
            // Only the bounds are read into options, so no pixel data is allocated.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(java.io.File(uri.path).absolutePath, options)
            val cellWidth = screenWidth
            val cellHeight = options.outHeight
            val params = image.getLayoutParams()
            params.width = cellWidth
            // A decoded height of 0 falls back to a fixed 500 pixels.
            params.height = if (cellHeight == 0) 500 else cellHeight
            image.setLayoutParams(params)
        }

        if(!resources.getBoolean(R.bool.category_item_title_show)) {
            name.setVisibility(View.GONE)
        }
    }
}
