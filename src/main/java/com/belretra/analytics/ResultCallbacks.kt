package com.belretra.analytics

/**
 * The callbacks that every CloudApi call reports through: its results, then its error, each null
 * when absent.
 */
typealias ResultCallback<T> = (T?) -> Unit

typealias BiResultCallback<T, E> = (T?, E?) -> Unit

typealias TriResultCallback<A, B, E> = (A?, B?, E?) -> Unit

typealias QuadResultCallback<A, B, C, E> = (A?, B?, C?, E?) -> Unit
