package com.belretra.analytics

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject

/**
 * A [FindCallback] that passes the call along to a function.
 */
internal class ListCallbackForwarder(private val callback: (List<ParseObject>?, ParseException?) -> Unit) : FindCallback<ParseObject> {
    /**
     * Result and exception are passed on unchanged; either may be null.
     */
    override fun done(result: List<ParseObject>?, exception: ParseException?) {
        callback(result, exception)
    }
}
