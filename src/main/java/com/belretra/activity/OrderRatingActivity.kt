/*
 * Lets the user rate one order with a score of one to five faces plus a comment, then sends the
 * rating through CloudApi. The order id comes from the launching intent under orderIdKey. Tapping
 * a face stores its score in rating and recolours the faces so only the chosen one is highlighted.
 * The qualify button validates the input and shows the loading view during the request. On success
 * it records an analytics event and finishes; on failure it shows the error message as a toast.
 */
package com.belretra.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.belretra.analytics.Analytics
import com.belretra.analytics.CloudApi
import com.belretra.view.hideView
import com.belretra.view.showView
import com.inoutdelivery.superpet.R

class OrderRatingActivity : BaseActivity() {

    val comment by lazy { findViewById(R.id.comment) as TextView }
    val qualify by lazy { findViewById(R.id.qualify) as Button }
    val selectOne by lazy { findViewById(R.id.face_one) as ImageButton }
    val selectTwo by lazy { findViewById(R.id.face_two) as ImageButton }
    val selectThree by lazy { findViewById(R.id.face_three) as ImageButton }
    val selectFour by lazy { findViewById(R.id.face_four) as ImageButton }
    val selectFive by lazy { findViewById(R.id.face_five) as ImageButton }

    /**
     * Zero means no face has been chosen yet; the face listeners set it to 1 through 5.
     */
    var rating = 0f

    companion object {
        /**
         * Intent extra key that carries the id of the order to rate.
         */
        val orderIdKey = "OrderId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val orderId = intent.extras?.getString(orderIdKey)
        if (orderId == null) {
            finish()
        }
        setContentView(R.layout.order_rating)

        Analytics.trackEvent(Analytics.EventNames.orderRatingScreen,
                mapOf(Analytics.PropertyNames.orderId to orderId))

        setupFaceListeners()

        qualify.setOnClickListener {
            // A missing score is rejected first, then a score of 3 or lower with empty text. For
            // example, 3 with no comment shows a comment prompt, while 4 with no comment is
            // submitted.
            if (rating == 0f) {
                Toast.makeText(this, R.string.please_rate_the_order, Toast.LENGTH_SHORT).show()
            } else if (rating <= 3f && comment.text.toString().length == 0) {
                Toast.makeText(this, R.string.please_leave_a_comment, Toast.LENGTH_SHORT).show()
            } else {
                showView(loading)
                CloudApi.rateOrder(orderId!!,
                        rating,
                        comment.text.toString())
                { order, ex ->
                    hideView(loading)
                    if (ex == null) {
                        Analytics.trackEvent(Analytics.EventNames.orderRating,
                                mapOf(Analytics.PropertyNames.score to rating,
                                        Analytics.PropertyNames.orderId to orderId), true)
                        // Finishing only after a successful call keeps the screen open for another
                        // attempt when the request fails.
                        finish()
                    } else {
                        Toast.makeText(this, ex.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    fun setupFaceListeners() {
        // Each listener resets all five faces before tinting its own, so exactly one face stays
        // highlighted.
        selectOne.setOnClickListener {
            rating = 1f
            resetFaces()
            selectOne.setColorFilter(resources.getColor(R.color.face_rating))
        }
        selectTwo.setOnClickListener {
            rating = 2f
            resetFaces()
            selectTwo.setColorFilter(resources.getColor(R.color.face_rating))
        }
        selectThree.setOnClickListener {
            rating = 3f
            resetFaces()
            selectThree.setColorFilter(resources.getColor(R.color.face_rating))
        }
        selectFour.setOnClickListener {
            rating = 4f
            resetFaces()
            selectFour.setColorFilter(resources.getColor(R.color.face_rating))
        }
        selectFive.setOnClickListener {
            rating = 5f
            resetFaces()
            selectFive.setColorFilter(resources.getColor(R.color.face_rating))
        }
    }

    /**
     * Tints every face neutral gray, undoing any earlier selection.
     */
    fun resetFaces() {
        selectOne.setColorFilter(resources.getColor(R.color.medium_gray_80))
        selectTwo.setColorFilter(resources.getColor(R.color.medium_gray_80))
        selectThree.setColorFilter(resources.getColor(R.color.medium_gray_80))
        selectFour.setColorFilter(resources.getColor(R.color.medium_gray_80))
        selectFive.setColorFilter(resources.getColor(R.color.medium_gray_80))
    }
}
