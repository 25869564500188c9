package com.belretra

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object MaskUtils {
	
	/**
	 * Example: "(11) 1234-5678" becomes "11 12345678"; spaces are kept.
	 */
	fun stripFormatting(s: String): String {
		return s.replace("[.]".toRegex(), "").replace("[-]".toRegex(), "")
				.replace("[/]".toRegex(), "").replace("[(]".toRegex(), "").replace("[)]".toRegex(), "")
	}
	
	fun createMaskWatcher(mask: String, ediTxt: EditText): TextWatcher {
		return MaskTextWatcher(mask, ediTxt)
	}
	
	fun applyMask(s: String, et: EditText) {
		et.addTextChangedListener(createMaskWatcher(s, et))
	}
	
	class MaskTextWatcher internal constructor(private val mask: String, private val ediTxt: EditText) : TextWatcher {
		// Set while the watcher itself rewrites the text, so that change is not masked again
		private var selfChange = false
		private var previousText = ""
		
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			val text = stripFormatting(s.toString())
			
			if (!selfChange) {
				var text2 = ""
				var j = 0
				for (c in mask.toCharArray()) {
					// Literal mask characters are inserted only while the text grows. On deletion
					// they consume digits too, so separators drop away instead of being re-added.
					if (c != '#' && text.length > previousText.length) {
						text2 += c
						continue
					}
					try {
						text2 += text[j]
					} catch (e: Exception) {
						// Stops at the first position with no digit left. For example, mask
						// "##/##" with typed "123" gives "12/3".
						break
					}
					
					j++
				}
				
				// setText re-enters onTextChanged; the flag makes that nested call only record
				// previousText.
				selfChange = true
				ediTxt.setText(text2)
				ediTxt.setSelection(text2.length)
				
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
