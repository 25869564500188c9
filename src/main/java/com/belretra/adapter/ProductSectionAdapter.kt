/*
 * Shows products grouped under sticky category headers. setSections flattens the grouped input
 * into the inherited item list and records the index of each product's section. getHeaderId and
 * bindHeaderView both look that index up, the first to group rows and the second to name the
 * header.
 */
package com.belretra.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belretra.holder.ViewContainerHolder
import com.belretra.model.parse.Category
import com.belretra.model.parse.Product
import com.belretra.view.ProductItemView
import com.inoutdelivery.superpet.R
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter

open class ProductSectionAdapter : AbstractItemAdapter<Product, ProductItemView>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Section categories in input order; index i is the header id for every product of the i-th
     * section.
     */
    private val sections: MutableList<Category> = mutableListOf()
    private val sectionIds: HashMap<Product, Long> = hashMapOf()

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHeaderView(holder as ViewContainerHolder<View>, position)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return createHeaderView(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemView(holder as ViewContainerHolder<ProductItemView>, position)
    }

    fun bindItemView(holder: ViewContainerHolder<ProductItemView>, position: Int) {
        holder.view.bindProduct(items[position])
    }

    override fun createItemView(parent: ViewGroup, viewType: Int): ProductItemView {
        return ProductItemView(parent.context)
    }

    fun createHeaderView(parent: ViewGroup): ViewContainerHolder<View> {
        return ViewContainerHolder(LayoutInflater.from(parent.context).inflate(R.layout.header_section, parent, false))
    }

    private val sectionKey = "products"

    /**
     * Throws if the product at this position was not registered by setSections, so items must be
     * filled only through it.
     */
    override fun getHeaderId(position: Int): Long {
        return sectionIds[items[position] as Product]!!
    }

    fun bindHeaderView(viewWrapper: ViewContainerHolder<View>, position: Int) {
        val textView: TextView  = viewWrapper.itemView.findViewById(R.id.text)
        val sectionId = sectionIds[items[position] as Product]!!
        textView.text = sections[sectionId.toInt()].name
    }

    fun setSections(sectionedList: ArrayList<HashMap<String, Any?>>?) {
        items.clear()
        sections.clear()
        sectionIds.clear()

        var sectionCursor = 0L
        // Example: sections of 3 and 2 products give 5 items with header ids 0,0,0,1,1, and
        // position 3 shows sections[1].name. Each section needs at least one product, because its
        // name comes from the first product's category. A product equal to one in an earlier
        // section is remapped to the later index.
        sectionedList!!.forEach { section ->
            val products =  (section as HashMap<String, Any?>)[sectionKey] as ArrayList<Product>
            items.addAll(products)
            sections.add(products[0].category)
            products.forEach { product ->
                sectionIds[product] = sectionCursor
            }
            sectionCursor++
        }
        notifyDataSetChanged()
    }
}
