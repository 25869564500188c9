/*
 * Shows products in a RecyclerView: createProductItemView builds each ProductItemView and
 * bindProductItem passes it the product at that position. Both are open so subclasses can change
 * the view or the binding.
 */
package com.belretra.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.belretra.holder.ViewContainerHolder
import com.belretra.model.parse.Product
import com.belretra.view.ProductItemView

open class ProductAdapter : AbstractItemAdapter<Product, ProductItemView>() {

  override fun createItemView(parent: ViewGroup, viewType: Int): ProductItemView {
    return createProductItemView(parent, viewType)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    bindProductItem(holder as ViewContainerHolder<ProductItemView>, position)
  }

  protected open fun createProductItemView(parent: ViewGroup, viewType: Int): ProductItemView {
    return ProductItemView(parent.context)
  }

  open fun bindProductItem(holder: ViewContainerHolder<ProductItemView>, position: Int) {
    // Throws if position is outside the current list.
    holder.view.bindProduct(getItems()[position])
  }
}
