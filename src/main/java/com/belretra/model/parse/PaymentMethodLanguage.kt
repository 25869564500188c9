/*
 * Parse "PaymentMethodLanguage" object pairing an optional PaymentMethod with its own optional
 * name string.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("PaymentMethodLanguage")
class PaymentMethodLanguage : ParseObject() {
    var method: PaymentMethod? by ParseAttributeDelegate()
    var name: String? by ParseAttributeDelegate()
}
