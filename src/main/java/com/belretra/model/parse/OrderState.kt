/*
 * Exposes a Parse OrderState object's name, read-only, through ParseAttributeDelegate.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("OrderState")
class OrderState : ParseObject() {

    val name by ParseAttributeDelegate<String>()

}
