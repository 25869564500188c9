/*
 * Shows orders in a RecyclerView, each in an OngoingOrderItemView that bindOngoingOrder fills from
 * the order at that position.
 */
package com.belretra.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.belretra.holder.ViewContainerHolder
import com.belretra.model.parse.Order
import com.belretra.view.OngoingOrderItemView

class OngoingOrderAdapter : AbstractItemAdapter<Order, OngoingOrderItemView>() {

  override fun createItemView(parent: ViewGroup, viewType: Int): OngoingOrderItemView {
    return createOrderItemView(parent, viewType)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    bindOngoingOrder(holder as ViewContainerHolder<OngoingOrderItemView>?, position)
  }

  protected fun createOrderItemView(parent: ViewGroup, viewType: Int): OngoingOrderItemView {
    return OngoingOrderItemView(parent.context)
  }

  fun bindOngoingOrder(holder: ViewContainerHolder<OngoingOrderItemView>?, position: Int) {
    val order = getItems()[position]
    // A null holder skips binding, but the lookup above still runs and throws for a position
    // outside the list.
    holder?.view?.bindOrder(order)
  }
}
