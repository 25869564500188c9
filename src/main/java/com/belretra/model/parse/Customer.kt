/*
 * Maps the Parse class registered as Customer onto Kotlin properties, each delegated to
 * ParseAttributeDelegate. Properties declared with var can be assigned through the delegate, while
 * those declared with val are read-only from Kotlin.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject

@ParseClassName("Customer")
class Customer: ParseObject()  {

    var name by ParseAttributeDelegate<String>()
    var image by ParseAttributeDelegate<ParseFile>()
    var businessId by ParseAttributeDelegate<String>()
    var types by ParseAttributeDelegate<java.util.ArrayList<CustomerType>>()
    val phone by ParseAttributeDelegate<String>()
    val email by ParseAttributeDelegate<String>()
    val payOnLine by ParseAttributeDelegate<Boolean?>()
    val serviceCost by ParseAttributeDelegate<Int?>()
    val blockCustomersDeliveryPrice by ParseAttributeDelegate<Boolean?>()
    val terms by ParseAttributeDelegate<String?>()

}
