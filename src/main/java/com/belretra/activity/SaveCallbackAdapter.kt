package com.belretra.activity

import com.parse.ParseException
import com.parse.SaveCallback

/**
 * A [SaveCallback] that passes the save's outcome along to a function.
 */
internal class SaveCallbackAdapter(private val callback: (Exception?) -> Unit) : SaveCallback {
    override fun done(exception: ParseException?) {
        callback(exception)
    }
}
