/*
 * Exposes RxViewGroup.changeEvents as a ViewGroup extension function.
 */
@file:JvmName("RxViewGroupKt")

package com.jakewharton.rxbinding.view

import android.view.ViewGroup
import rx.Observable

fun ViewGroup.changeEvents(): Observable<ViewGroupHierarchyChangeEvent> = RxViewGroup.changeEvents(this)
