package com.belretra.analytics

import com.parse.FunctionCallback
import com.parse.ParseException

/**
 * A [FunctionCallback] that passes the call along to a function.
 */
internal class FunctionCallbackForwarder(private val callback: (Any?, ParseException?) -> Unit) : FunctionCallback<Any> {
    /**
     * Passes the function result and exception through unchanged.
     */
    override fun done(object_: Any?, exception: ParseException?) {
        callback(object_, exception)
    }
}
