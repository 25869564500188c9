package com.belretra.holder

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A simple [RecyclerView.ViewHolder] subclass.
 * Use this whenever you need a view holder for a [RecyclerView] populated with a complex/custom view.
 */
class ViewContainerHolder<out V : View>(val view: V) : RecyclerView.ViewHolder(view)
