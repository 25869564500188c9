/*
 * Binds point-of-sale schedule entries to hour views in a RecyclerView, using a tag on the item
 * view to decide whether an entry adds an hour row to an existing day group or starts a new group.
 */
package com.belretra.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.belretra.holder.ViewContainerHolder
import com.belretra.model.parse.CustomerPointSaleSchedule
import com.belretra.view.PointSaleHoursItemView

class PointSaleHoursAdapter : AbstractItemAdapter<CustomerPointSaleSchedule, PointSaleHoursItemView>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemView(holder as ViewContainerHolder<PointSaleHoursItemView>, position)
    }

    fun bindItemView(holder: ViewContainerHolder<PointSaleHoursItemView>?, position: Int) {
        val itemSchedule = items[position] as CustomerPointSaleSchedule
        // A row tagged with the same active days means the schedule is already shown
        val addedSchedule: View? = holder?.view?.findViewWithTag(itemSchedule.daysActive.hashCode())
        if (addedSchedule != null) {
            holder?.view?.addHourRow(itemSchedule)
        } else {
            holder?.view?.showSchedule(itemSchedule)
        }
    }

    override fun createItemView(parent: ViewGroup, viewType: Int): PointSaleHoursItemView {
        return PointSaleHoursItemView(parent.context)
    }
}
