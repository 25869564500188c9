package com.belretra

import com.parse.ParseInstallation
import com.parse.ParseUser

/**
 * put replaces any user previously linked to this installation.
 */
fun ParseUser.saveUserToInstallation() {
	ParseInstallation.getCurrentInstallation().apply {
		// Link this user to the device's Installation object and save it
		put("user", this@saveUserToInstallation)
		saveInBackground()
	}
}
