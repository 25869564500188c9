/*
 * Builds a title-less dialog on a transparent window and hands the trimmed e-mail to
 * CloudApi.resetPassword when accept is tapped. Cancel and a tap on the background both close it,
 * while the accept path closes it only after a call that reports no error.
 */
package com.belretra.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.Toast
import com.belretra.analytics.CloudApi
import com.inoutdelivery.superpet.R

/**
 * Asks for the account's e-mail and sends it to the resetPassword cloud function, showing its answer.
 */
class RecoverPasswordDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.dialog_recover_password, container, false)

        // The window background is made transparent so that only the layout's own background view
        // shows behind the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val cancel = rootView.findViewById<View>(R.id.cancel)
        val accept = rootView.findViewById<View>(R.id.accept)
        val email = rootView.findViewById<EditText>(R.id.email)

        cancel.setOnClickListener { dismiss() }

        accept.setOnClickListener {
            CloudApi.resetPassword(email.text.toString().trim()) { message, e ->
                Toast.makeText(activity, message ?: e?.message, Toast.LENGTH_LONG).show()
                // On an error the dialog stays open so the address can be corrected and sent
                // again.
                if (e == null) dismiss()
            }
        }
        rootView.findViewById<View>(R.id.dialog_background).setOnClickListener { dismiss() }
        return rootView
    }
}
