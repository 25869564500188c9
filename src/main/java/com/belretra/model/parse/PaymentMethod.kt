/*
 * Read-only Parse "PaymentMethod" object exposing an optional name and a non-null isOnlinePayment
 * flag.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("PaymentMethod")
class PaymentMethod : ParseObject() {
    val name: String? by ParseAttributeDelegate()
    val isOnlinePayment: Boolean by ParseAttributeDelegate()
}
