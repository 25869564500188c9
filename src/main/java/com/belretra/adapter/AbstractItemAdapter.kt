/*
 * Gives RecyclerView adapters a shared item list and one path for creating views:
 * onCreateViewHolder asks createViewWrapper, which wraps the subclass's createItemView result in a
 * ViewContainerHolder. Subclasses supply the view and their own binding. The property setter,
 * setItems and clearItems each notify the RecyclerView.
 */
package com.belretra.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.belretra.holder.ViewContainerHolder

abstract class AbstractItemAdapter<T, V : View> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * The JVM names keep the property accessors from clashing with the getItems and setItems
   * functions declared below.
   */
  @get:JvmName("itemList") @set:JvmName("setItemList")
  var items: MutableList<T> = ArrayList()
    set(value) { field = value; notifyDataSetChanged() }

  open override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return createViewWrapper(group, viewType) as RecyclerView.ViewHolder
  }

  open fun createViewWrapper(parent: ViewGroup, viewType: Int): ViewContainerHolder<V> {
    return ViewContainerHolder(createItemView(parent, viewType))
  }

  protected abstract fun createItemView(parent: ViewGroup, viewType: Int): V

  fun getItems(): MutableList<T> {
    return items
  }

  fun setItems(items: MutableList<T>) {
    this.items = items
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int {
    return items.size
  }

  open fun getItem(position: Int): T {
    return items[position]
  }

  fun clearItems() {
    // Empties the current list in place, so a list that was handed to setItems is emptied as well.
    items.clear()
    notifyDataSetChanged()
  }
}
