package com.belretra.listener

import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Tap and long press on the row under the finger, for the positions that canHandle accepts. A
 * handled gesture is taken from the row, so the row's own click does not also fire.
 */
class GestureItemTouchListener(private val recyclerView: RecyclerView,
                               private val callback: GestureCallback) : RecyclerView.OnItemTouchListener {

    interface GestureCallback {
        fun canHandle(position: Int): Boolean

        fun onItemClick(recyclerView: RecyclerView, position: Int)

        fun onItemLongClick(recyclerView: RecyclerView, position: Int)
    }

    private var longPressed = false

    private val detector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val position = positionUnder(e) ?: return false
            callback.onItemClick(recyclerView, position)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val position = positionUnder(e) ?: return
            longPressed = true
            callback.onItemLongClick(recyclerView, position)
        }
    })

    private fun positionUnder(e: MotionEvent): Int? {
        val child = recyclerView.findChildViewUnder(e.x, e.y) ?: return null
        val position = recyclerView.getChildAdapterPosition(child)
        return if (position != RecyclerView.NO_POSITION && callback.canHandle(position)) position else null
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            longPressed = false
        }
        val handled = detector.onTouchEvent(e)
        // The finger lifted after a long press: the row must not take it as a click.
        return handled || (longPressed && e.actionMasked == MotionEvent.ACTION_UP)
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
