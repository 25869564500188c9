/*
 * Parse "CreditCard" object for a ParseUser holding expiry month and year, last four digits and
 * type as optional strings, plus a non-null default flag, all through ParseAttributeDelegate.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseUser

@ParseClassName("CreditCard")
class CreditCard : ParseObject() {
    var user: ParseUser? by ParseAttributeDelegate()
    var expirationMonth: String? by ParseAttributeDelegate()
    var expirationYear: String? by ParseAttributeDelegate()
    var lastFour: String? by ParseAttributeDelegate()
    var type: String? by ParseAttributeDelegate()
    var default: Boolean by ParseAttributeDelegate()
}
