package com.belretra.cart

import com.parse.ParseException
import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps an error from a service call, reading the code and message of Parse errors
 */
class ServiceException(cause: Throwable): Throwable(cause.message, cause) {
    var errorCode: Int = -1
        private set
    private var errorMessage: String = ""

    init {
        if (cause is ParseException) {
            try {
                // Parse messages are read as JSON with code and message. Anything else leaves
                // errorCode at -1 and the message empty.
                val json = JSONObject(cause.message)
                errorCode = json.getInt("code")
                errorMessage = json.getString("message")
            } catch (e: JSONException) {  }
        } else {
            errorMessage = cause.message ?: ""
        }
    }
}
