/*
 * Dialog click listener that, for any button it is attached to, calls the callback with exists
 * true and no email.
 */
package com.belretra.activity

import android.content.DialogInterface

internal class ContinueOnClickListener(private val callback : (exists: Boolean, email: String?) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback(true, null)
    }
}
