/*
 * Sets one shared click listener on each row view of a RecyclerView, covering both the rows
 * present at construction and each row attached later, and reports a click as the row's adapter
 * position. Instances come only from addTo, and the callback is set afterwards through the
 * chainable setOnItemClickListener.
 */
package com.belretra.listener

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Reports a tap on a row of a RecyclerView with the row's adapter position.
 */
class RecyclerItemClickSupport private constructor(private val recyclerView: RecyclerView) {

    interface ItemClickCallback {
        fun onItemClick(recyclerView: RecyclerView, position: Int, v: View)
    }

    private var callback: ItemClickCallback? = null

    private val clickListener = View.OnClickListener { v ->
        val position = recyclerView.getChildAdapterPosition(v)
        // A row with no known adapter position, such as one being removed, reports NO_POSITION,
        // and its click is dropped.
        if (position != RecyclerView.NO_POSITION) {
            callback?.onItemClick(recyclerView, position, v)
        }
    }

    init {
        // Rows that were attached before the attach listener was registered get no callback, so
        // they are wired here.
        for (i in 0 until recyclerView.childCount) {
            recyclerView.getChildAt(i).setOnClickListener(clickListener)
        }
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener(clickListener)
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnClickListener(null)
            }
        })
    }

    fun setOnItemClickListener(callback: ItemClickCallback?): RecyclerItemClickSupport {
        this.callback = callback
        return this
    }

    companion object {
        /**
         * Each call registers another attach listener, and on attach the listener registered last
         * sets the view's click listener.
         */
        fun addTo(recyclerView: RecyclerView): RecyclerItemClickSupport {
            return RecyclerItemClickSupport(recyclerView)
        }
    }
}
