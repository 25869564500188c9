/*
 * Holds a card's number, holder name, CVV and expiry as strings.
 */
package com.belretra.cart

data class CreditCardData(
        val number: String,
        val name: String,
        val cvv: String,
        val expirationMonth: String,
        val expirationYear: String)
