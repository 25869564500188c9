/*
 * Sets item offsets in a staggered grid from one spacing value, splitting it by whether the item
 * sits in the first span.
 */
package com.belretra.adapter

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    super.getItemOffsets(outRect, view, parent, state)
    // Works only under a StaggeredGridLayoutManager; other layout params fail this cast.
    val layoutParams = view.layoutParams as StaggeredGridLayoutManager.LayoutParams

    // Example with spacing 16: span 0 gets left 16 and right 8, while any other span gets left 8
    // and right 16, so two columns meet with a gap of 16.
    if (layoutParams.spanIndex == 0) {
      outRect.left = spacing
      outRect.right = spacing / 2
    } else {
      outRect.left = spacing / 2
      outRect.right = spacing
    }

    outRect.bottom = spacing
  }
}
