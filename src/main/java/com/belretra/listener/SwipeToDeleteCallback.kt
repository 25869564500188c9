/*
 * Lets an ItemTouchHelper delete cart rows by horizontal swipe: dragging is off (no drag flags,
 * onMove returns false), and each swipe passes the row's current adapter position to the cart
 * adapter's removeItem.
 */
package com.belretra.listener

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import com.belretra.adapter.CartAdapter

/**
 * A cart row swiped off to either side is removed from the cart.
 */
class SwipeToDeleteCallback(private val adapter: CartAdapter, context: Context) :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        // Skips a holder that no longer has an adapter position, so nothing is removed then.
        if (position != RecyclerView.NO_POSITION) {
            adapter.removeItem(position)
        }
    }
}
