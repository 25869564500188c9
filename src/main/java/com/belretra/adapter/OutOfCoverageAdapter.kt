/*
 * Lists customer points of sale in a RecyclerView; createCoverageItemView builds each
 * OutOfCoverageItemView and bindCoverageItem hands it the point of sale at that position.
 */
package com.belretra.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.belretra.holder.ViewContainerHolder
import com.belretra.model.parse.CustomerPointSale
import com.belretra.view.OutOfCoverageItemView

open class OutOfCoverageAdapter : AbstractItemAdapter<CustomerPointSale, OutOfCoverageItemView>() {

  override fun createItemView(parent: ViewGroup, viewType: Int): OutOfCoverageItemView {
    return createCoverageItemView(parent, viewType)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // The cast relies on the holder coming from createViewWrapper, so a subclass that overrides
    // holder creation must still return a ViewContainerHolder of this view type.
    bindCoverageItem(holder as ViewContainerHolder<OutOfCoverageItemView>, position)
  }

  protected open fun createCoverageItemView(parent: ViewGroup, viewType: Int): OutOfCoverageItemView {
    return OutOfCoverageItemView(parent.context)
  }

  open fun bindCoverageItem(outOfCoverageViewWrapper: ViewContainerHolder<OutOfCoverageItemView>, position: Int) {
    val item = getItems()[position]
    val view = outOfCoverageViewWrapper.view
    view.bindPointSale(item)
  }
}
