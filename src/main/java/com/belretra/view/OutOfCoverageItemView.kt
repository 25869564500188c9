/*
 * Shows a card for one customer point of sale that is outside coverage, with its name, its address
 * and, when a coverage encoding is present, a static map image. Each constructor inflates the card
 * layout into the view itself. The child views are found lazily on first access, so bindPointSale
 * only works after inflation. bindPointSale sizes the image to the screen width minus padding on
 * both sides. It then builds the map URL from the coverage encoding, the location and the image
 * size converted to density-independent units.
 */
package com.belretra.view

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.belretra.activity.buildStaticMapUrl
import com.belretra.activity.getScreenWidth
import com.belretra.model.parse.CustomerPointSale
import com.facebook.drawee.view.SimpleDraweeView
import com.inoutdelivery.superpet.R

class OutOfCoverageItemView : LinearLayout {

    constructor(context: Context) : super(context) {
        inflateLayout()
    }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()

    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout()

    }

    fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.out_coverage_card, this, true)
    }


    fun bindPointSale(pointSale: CustomerPointSale) {

        val padding = resources.getDimension(R.dimen.small_space).toInt()
        // The context must be an Activity, or this cast throws.
        var screenWidth = (context as Activity).getScreenWidth()
        screenWidth -= padding * 2

        // An empty name is passed to hideView instead of being shown.
        if (pointSale.name != "") {
            name.text = pointSale.name
        } else {
            hideView(name)
        }

        extendedName.text = pointSale.address

        if (pointSale.coverageEncode != null) {
            val density = resources.displayMetrics.density

            val imageHeight = resources.getDimension(R.dimen.out_coverage_item_height).toInt()

            // The existing layout params are changed in place, so the map fills the padded screen
            // width.
            image.layoutParams.width = screenWidth

            val mapUrl = with(pointSale) {
                val encodedCoverage = coverageEncode
                // A point with a coverage encoding must also have a location, because the !!
                // throws on null.
                val latitude = location!!.latitude
                val longitude = location!!.longitude

                // Pixel sizes are divided by density. For example, with a width of 1080 px and a
                // height of 450 px at density 3.0, the format gets "360" and "150".
                val dimensions = resources.getString(
                        R.string.dimens_format,
                        (screenWidth / density).toInt().toString(),
                        (imageHeight / density).toInt().toString()
                )

                buildStaticMapUrl(encodedCoverage, latitude, longitude, dimensions)

            }

            image.setImageURI(Uri.parse(mapUrl))
        } else {
            hideView(image)
        }

    }

    val image: SimpleDraweeView by lazy { findViewById(R.id.image) as SimpleDraweeView }
    val name: TextView by lazy { findViewById(R.id.name) as TextView }
    val extendedName: TextView by lazy { findViewById(R.id.extended_name) as TextView }
    val textContainer: LinearLayout by lazy { findViewById(R.id.text_contianer) as LinearLayout }

}
