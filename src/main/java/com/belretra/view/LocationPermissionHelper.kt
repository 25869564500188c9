/*
 * Shows a dialog asking the user to turn on location: the positive button opens the system
 * location settings screen and the negative button closes the host when it is an Activity. The
 * other function only writes an info log entry.
 */
package com.belretra.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.util.Log
import com.inoutdelivery.superpet.R

fun showGpsDialog(context: Context) {
    val builder = AlertDialog.Builder(context)
    with(builder) {
        setTitle(R.string.gps_dialog_title)
        setMessage(R.string.gps_dialog_message)
        setPositiveButton(R.string.enable, { dialog, choice ->
            val viewIntent = Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS
            )
            context.startActivity(viewIntent)
        })
        setNegativeButton(R.string.cancel, { dialog, choice ->
            if (context is Activity) {
                context.finish()
            }
        })
        show()
    }
}

fun logPermissionDenied(context: Context) {
    Log.i("permisos", "permisos denegados")

}
