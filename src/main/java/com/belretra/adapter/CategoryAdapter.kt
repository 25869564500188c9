/*
 * Binds Category items to CategoryItemView rows in a RecyclerView; the item list comes from
 * AbstractItemAdapter, and this class supplies the row view and passes each row its category and
 * position.
 */
package com.belretra.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.belretra.holder.ViewContainerHolder
import com.belretra.model.parse.Category
import com.belretra.view.CategoryItemView

class CategoryAdapter : AbstractItemAdapter<Category, CategoryItemView>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemView(holder as ViewContainerHolder<CategoryItemView>, position)
    }

    fun bindItemView(holder: ViewContainerHolder<CategoryItemView>?, position: Int) {
        // A null holder or view is skipped without binding.
        holder?.view?.bind(items[position], position)
    }

    override fun createItemView(parent: ViewGroup, viewType: Int): CategoryItemView {
        return CategoryItemView(parent.context)
    }
}
