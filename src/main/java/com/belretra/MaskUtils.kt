/*
 * Formats digits typed into an EditText according to a mask in which '#' stands for one input
 * character. A watcher removes separators, rebuilds the text from the mask, writes it back and
 * moves the cursor to the end.
 */
package com.belretra

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object MaskUtils {
	
	fun stripFormatting(s: String): String {
		// Removes '.', '-', '/', '(' and ')'; any other character, spaces included, is kept.
		return s.replace("[.]".toRegex(), "").replace("[-]".toRegex(), "")
				.replace("[/]".toRegex(), "").replace("[(]".toRegex(), "").replace("[)]".toRegex(), "")
	}
	
	fun createMaskWatcher(mask: String, editText: EditText): TextWatcher {
		return MaskTextWatcher(mask, editText)
	}
	
	fun applyMask(mask: String, editText: EditText) {
		editText.addTextChangedListener(createMaskWatcher(mask, editText))
	}
	
	class MaskTextWatcher internal constructor(private val mask: String, private val editText: EditText) : TextWatcher {
		// Set while the watcher itself rewrites the text, so that change is not masked again
		private var selfChange = false
		/**
		 * Stripped text from the last rewrite; comparing lengths with it tells whether the user
		 * added or removed characters.
		 */
		private var previousText = ""
		
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			val text = stripFormatting(s.toString())
			
			if (!selfChange) {
				var maskedText = ""
				var j = 0
				for (c in mask.toCharArray()) {
					// Mask literals are inserted only while text grows. Example: mask "##/##",
					// previous "1", typed "12" gives "12/". After a deletion no literal is added,
					// so deleting back to "12" gives "12".
					if (c != '#' && text.length > previousText.length) {
						maskedText += c
						continue
					}
					try {
						maskedText += text[j]
					} catch (e: Exception) {
						// Running past the input ends the loop, so the output stops at the last
						// character typed.
						break
					}
					
					j++
				}
				
				// The setText call below fires this method again; that nested call only records
				// previousText and resets the flag.
				selfChange = true
				editText.setText(maskedText)
				editText.setSelection(maskedText.length)
				
			} else {
				previousText = text
				selfChange = false
			}
		}
		
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
		
		}
		
		override fun afterTextChanged(s: Editable) {
		
		}
	
	
	}
}
