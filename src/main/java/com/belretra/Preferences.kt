/*
 * Adds SharedPreferences helpers, each of which builds a fresh Editor, makes one change and writes
 * it at once.
 */
package com.belretra

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager

fun Context.getDefaultPreferences(): SharedPreferences {
	return PreferenceManager.getDefaultSharedPreferences(this)
}

fun SharedPreferences.clearAll() {
	commitEditor(getEditor().clear())
}

fun SharedPreferences.putBoolean(key: String, value: Boolean) {
	commitEditor(getEditor().putBoolean(key, value))
}

/**
 * A null value removes the key, as SharedPreferences.Editor defines.
 */
fun SharedPreferences.putString(key: String, value: String?) {
	commitEditor(getEditor().putString(key, value))
}

private fun SharedPreferences.getEditor() = edit()

private fun SharedPreferences.commitEditor(editor: SharedPreferences.Editor) {
	// Below Gingerbread the synchronous commit is used; from Gingerbread on, apply updates memory
	// at once and writes to disk in the background.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
		editor.commit()
	} else {
		editor.apply()
	}
}
