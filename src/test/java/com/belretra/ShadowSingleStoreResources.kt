/*
 * A Robolectric shadow that extends ShadowResources, so every other part of its shadowing of
 * Resources stays in place and only one boolean resource is swapped.
 */
package com.belretra

import android.content.res.Resources
import com.inoutdelivery.superpet.R
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The single-store build for a test (`@Config(shadows = [ShadowSingleStoreResources::class])`):
 * `R.bool.is_market_place` reads false; every other resource is the app's own.
 */
@Implements(Resources::class)
class ShadowSingleStoreResources : ShadowResources() {
    /**
     * Robolectric injects here the Resources instance that this shadow stands behind.
     */
    @RealObject
    private lateinit var resources: Resources

    @Implementation
    fun getBoolean(id: Int): Boolean =
            id != R.bool.is_market_place && reflector(ResourcesDirect::class.java, resources).getBoolean(id)

    @ForType(Resources::class)
    interface ResourcesDirect {
        @Direct
        fun getBoolean(id: Int): Boolean
    }
}
