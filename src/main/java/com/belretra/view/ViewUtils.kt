/*
 * Helpers for Android views: null-tolerant visibility toggles, focusing a view and then raising
 * the soft keyboard, tinting drawables from color resources, configuring RecyclerView layout
 * managers, setting LinearLayout margins and blocking window touches. Several helpers come both as
 * extensions and as plain functions that delegate to one another.
 */
package com.belretra.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

/**
 * Null entries are skipped; the rest go through hideView, so they become GONE and take no layout
 * space.
 */
fun hideViews(vararg views: View?) {
    for (view in views) {
        view?.let { hideView(view) }
    }
}

fun showViews(vararg views: View) {
    for (view in views) {
        view.visibility = View.VISIBLE
    }
}

fun showView(view: View?) {
    view?.let {
        view.visibility = View.VISIBLE
    }
}

fun hideView(view: View?) {
    view?.let {
        view.visibility = View.GONE
    }
}

/**
 * Without the JvmName, this extension and the top-level showView(View?) would compile to the same
 * JVM signature.
 */
@JvmName("showViewOf") fun View?.showView() = showView(this)

@JvmName("hideViewOf") fun View?.hideView() = hideView(this)

fun View.focusAndShowKeyboard() {
    fun View.showTheKeyboardNow() {
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    // Focus is taken first, and the keyboard call is posted 200 ms later on the view's queue, so
    // the input method is asked only after focus has moved.
    requestFocus()
    postDelayed({
        showTheKeyboardNow()
    }, 200)
}

@JvmName("focusAndShowKeyboardOf") fun focusAndShowKeyboard(view: View) = view.focusAndShowKeyboard()

fun tintDrawable(context: Context, drawable: Drawable, color: Int) {
    // The color argument is a color resource id, resolved to an ARGB value before the tint is
    // applied.
    DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color))
}

@JvmName("tintDrawableOf") fun Context.tintDrawable(drawable: Drawable, color: Int) = tintDrawable(this, drawable, color)

fun RecyclerView.verticalMasonry(decoration: RecyclerView.ItemDecoration,
                                 spanCount: Int = 2) {
    layoutManager = StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL)
    setHasFixedSize(true)
    // Each call adds the decoration again, so repeated calls stack it.
    addItemDecoration(decoration)
}

fun RecyclerView.setupVerticalList(context: Context) {
    layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    setHasFixedSize(true)
}

@JvmName("setupVerticalListOf") fun setupVerticalList(recyclerView: RecyclerView, context: Context) = recyclerView.setupVerticalList(context)

fun RecyclerView.setupVerticalListWithDecoration(context: Context,
                                                 decoration: RecyclerView.ItemDecoration) {
    layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    setHasFixedSize(true)
    addItemDecoration(decoration)
}

fun RecyclerView.setupHorizontalList(context: Context) {
    layoutManager = LinearLayoutManager(context, LinearLayout.HORIZONTAL, false)
    setHasFixedSize(true)
}

@JvmName("setupHorizontalListOf") fun setupHorizontalList(recyclerView: RecyclerView, context: Context) = recyclerView.setupHorizontalList(context)

fun View.setBottomMargin(bottomMargin: Int) {
    // Missing params become MATCH_PARENT by WRAP_CONTENT LinearLayout params; existing params must
    // already be LinearLayout.LayoutParams for the cast.
    if(layoutParams == null) {
        layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    (layoutParams as LinearLayout.LayoutParams).bottomMargin = bottomMargin
}

fun View.setTopMargin(topMargin: Int) {
    if(layoutParams == null) {
        layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    (layoutParams as LinearLayout.LayoutParams).topMargin = topMargin
}

fun Window.blockTouchEvents() {
    // Using the flag as both value and mask changes only the not-touchable bit; unblockTouchEvents
    // clears that same bit.
    setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}

fun Window.unblockTouchEvents() {
    clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
}
