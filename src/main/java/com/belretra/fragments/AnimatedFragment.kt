/*
 * Gives fragments a base whose onCreateAnimation ties unblocking touches on the activity window to
 * the end of the fragment's transition animation.
 */
package com.belretra.fragments

import android.support.v4.app.Fragment
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.belretra.view.unblockTouchEvents

/**
 * Base fragment that unblocks the window's touch events once its transition animation ends,
 * or right away when there is no animation.
 */
open class AnimatedFragment : Fragment() {
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val animation: Animation?

        if (nextAnim == 0) {
            animation = super.onCreateAnimation(transit, enter, nextAnim)
        } else {
            // A nonzero nextAnim is loaded as an animation resource, and touches stay blocked
            // until onAnimationEnd fires.
            animation = AnimationUtils.loadAnimation(activity, nextAnim)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    activity.window.unblockTouchEvents()
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
        }

        // When nextAnim is 0 and the base result is null, no end callback will ever fire, so
        // touches are unblocked at once.
        if (animation == null)
            activity.window.unblockTouchEvents()

        return animation
    }
}
