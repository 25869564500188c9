/*
 * Feeds a vertical list whose first row is a header holding a horizontal category list and whose
 * other rows show customers. Replacing items triggers a full refresh. Category taps record where
 * the header should scroll back to, then pass the tapped index to onCategoryClick, which the owner
 * sets.
 */
package com.belretra.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belretra.listener.RecyclerItemClickSupport
import com.belretra.model.parse.Customer
import com.belretra.model.parse.CustomerType
import com.belretra.view.CustomerItemView
import com.belretra.view.setupHorizontalList
import com.inoutdelivery.superpet.R

class CustomerListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<Customer> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private var inflater: LayoutInflater? = null
    var scrollPosition: Int = 0
    val categoryAdapter = MarketPlaceCategoryAdapter()
    var onCategoryClick: (position: Int) -> Unit = { }

    fun getInflater(context: Context?) = inflater ?: LayoutInflater.from(context).also { inflater = it }
    /**
     * One extra slot for the header: with 3 customers the count is 4, and position 2 binds
     * items[1].
     */
    override fun getItemCount() = items.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val rv = holder.itemView.findViewById<RecyclerView>(R.id.categories_rv)
            rv.adapter = categoryAdapter
            // The header restores its horizontal scroll from scrollPosition each time it is
            // rebound.
            rv.scrollToPosition(scrollPosition)
        } else {
            (holder.itemView as CustomerItemView).bind(items[position - 1])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = if (viewType == 0) {
        val headerView = getInflater(parent.context).inflate(R.layout.category_header_rv, parent, false)
        headerView.findViewById<RecyclerView>(R.id.categories_rv).run {
            setupHorizontalList(this, parent.context)
            RecyclerItemClickSupport.addTo(this).setOnItemClickListener(object : RecyclerItemClickSupport.ItemClickCallback {
                override fun onItemClick(recyclerView: RecyclerView, position: Int, v: View) {
                    scrollPosition = 0
                    // Scroll goes back to the start unless the tapped category is not yet
                    // selected, in which case it stays at the tapped index.
                    if (!(categoryAdapter.items[position] as CustomerType).selected) {
                        scrollPosition = position
                    }
                    onCategoryClick(position)
                }
            })
        }
        HolderView(headerView)
    } else HolderView(CustomerItemView(parent.context))


    /**
     * Each position is its own view type, so only position 0 gets the header holder and rows are
     * never recycled across positions.
     */
    override fun getItemViewType(position: Int) = position


    class HolderView(view: View) : RecyclerView.ViewHolder(view)
}
