/*
 * Lists customer categories in a RecyclerView, drawing each in a MarketPlaceCategoryItemView with
 * its name, an image URL and an active flag that depends on the selection state of the whole list.
 */
package com.belretra.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.belretra.holder.ViewContainerHolder
import com.belretra.model.parse.CustomerType
import com.belretra.view.MarketPlaceCategoryItemView

open class MarketPlaceCategoryAdapter : AbstractItemAdapter<CustomerType, MarketPlaceCategoryItemView>() {

  override fun createItemView(parent: ViewGroup, viewType: Int): MarketPlaceCategoryItemView {
    return createCategoryItemView(parent, viewType)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    bindCategoryItem(holder as ViewContainerHolder<MarketPlaceCategoryItemView>, position)
  }

  protected open fun createCategoryItemView(parent: ViewGroup, viewType: Int): MarketPlaceCategoryItemView {
    return MarketPlaceCategoryItemView(parent.context)
  }

  open fun bindCategoryItem(categoryViewWrapper: ViewContainerHolder<MarketPlaceCategoryItemView>, position: Int) {
    // With no category selected, every category is shown as active
    val categoryViewNoneSelected = getItems().all { !it.selected }

    val categoryItem = getItems()[position]
    val view = categoryViewWrapper.view
    // Falls back to the customer's image when the category has no image URL
    val image = categoryItem.image?.url ?: categoryItem.customer?.image?.url
    // Example: with three categories and none selected, all three are active; once the second is
    // selected, only it is active. The whole list is scanned on every bind.
    view.bindItem(categoryItem.name, image, categoryViewNoneSelected || categoryItem.selected)
  }
}
