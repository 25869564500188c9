/*
 * Supplies a new Facebook CallbackManager on each invocation, so the shared instance can serve as
 * a lazy initializer.
 */
package com.belretra.activity

import com.facebook.CallbackManager

internal class CallbackManagerHolder : () -> CallbackManager {
    override fun invoke(): CallbackManager =  createCallbackManager()

    companion object {
        val instance = CallbackManagerHolder()
    }

    fun createCallbackManager() : CallbackManager {
        return CallbackManager.Factory.create()
    }
}
