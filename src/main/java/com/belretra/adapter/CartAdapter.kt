/*
 * Shows cart order items in a RecyclerView, each in a CartItemView built by createCartItemView and
 * filled by bindCartItem. removeItem takes an item out of the shared Cart and animates its row
 * away.
 */
package com.belretra.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.belretra.cart.Cart
import com.belretra.holder.ViewContainerHolder
import com.belretra.model.parse.OrderItem
import com.belretra.view.CartItemView

open class CartAdapter : AbstractItemAdapter<OrderItem, CartItemView>() {

  override fun createItemView(parent: ViewGroup, viewType: Int): CartItemView {
    return createCartItemView(parent, viewType)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    bindCartItem(holder as ViewContainerHolder<CartItemView>, position)
  }

  protected open fun createCartItemView(parent: ViewGroup, viewType: Int): CartItemView {
    return CartItemView(parent.context)
  }

  open fun bindCartItem(holder: ViewContainerHolder<CartItemView>, position: Int) {
    val orderItem = getItem(position)
    holder.view.bind(orderItem)
  }

  open fun onViewAttached(holder: RecyclerView.ViewHolder?) {
  }

  open fun onViewDetached(holder: RecyclerView.ViewHolder?) {
  }

  open fun removeItem(position: Int) {
    // The item is looked up before notifying, so position must still point at it; this method does
    // not itself change the list held by the adapter.
    Cart.removeItem(getItem(position), true)
    notifyItemRemoved(position)
  }
}
