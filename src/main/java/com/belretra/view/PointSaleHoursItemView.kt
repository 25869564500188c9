/*
 * Shows one schedule of a point of sale: its active days joined by " - " and one row with its
 * start and end hours. The single constructor sets full-width, wrap-content params and inflates
 * the row layout into itself, which the lazy child lookups need. showSchedule clears earlier hour
 * rows first, so binding a reused view replaces its rows instead of adding to them.
 */
package com.belretra.view

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.belretra.model.parse.CustomerPointSaleSchedule
import com.inoutdelivery.superpet.R

class PointSaleHoursItemView : LinearLayout {

    constructor(context: Context) : super(context) {

        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        inflater.inflate(R.layout.point_sale_hour_item_view, this, true)
    }


    fun showSchedule(schedule: CustomerPointSaleSchedule) {

        hoursContainer.removeAllViews()

        var daysString = StringBuilder()
        schedule.daysActive?.forEachIndexed { i, day ->
            if (i == 0) {
                // Days are 1-based indexes into the weekdays array. For example, [2, 4] becomes
                // weekdays[1] + " - " + weekdays[3]. A day of 0 or beyond the array size throws,
                // and a null list leaves the text empty.
                daysString.append(weekdays[day - 1])
            } else {
                daysString.append(" - ${weekdays[day - 1]}")
            }
        }

        days.text = daysString.toString()

        addHourRow(schedule)

        // The tag is the hash code of the day list, which is 0 when the list is null.
        hoursContainer.tag = schedule.daysActive.hashCode()
    }

    fun addHourRow(schedule: CustomerPointSaleSchedule) {
        val textView = inflater.inflate(R.layout.point_sale_hour_row, hoursContainer, false) as TextView

        textView.text = "${schedule.hourStart} - ${schedule.hourEnd}"

        hoursContainer.addView(textView)
    }

    val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
    val weekdays: Array<String> by lazy { resources.getStringArray(R.array.weekdays) }
    val days: TextView by lazy { findViewById(R.id.days) as TextView }
    val hoursContainer: ViewGroup by lazy { findViewById(R.id.hours_container) as ViewGroup }

}
