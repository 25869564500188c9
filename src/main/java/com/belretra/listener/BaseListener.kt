package com.belretra.listener

/**
 * Marks the screen that currently owns the item clicks (CartView.itemClickListener,
 * MainActivity's item-click listener pair).
 */
interface BaseListener
