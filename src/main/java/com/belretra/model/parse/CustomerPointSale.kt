/*
 * Maps the Parse class registered as CustomerPointSale, with its attributes delegated to
 * ParseAttributeDelegate and a link back to its Customer. It also carries a few in-memory fields
 * for schedules and open state.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject

@ParseClassName("CustomerPointSale")
class CustomerPointSale(): ParseObject() {

    var address by ParseAttributeDelegate<String>()
    val deliveryCost by ParseAttributeDelegate<Int?>()
    val deliveryTime by ParseAttributeDelegate<Int?>()
    val deliveryExtraTime by ParseAttributeDelegate<Int>()
    val email by ParseAttributeDelegate<String?>()
    val location by ParseAttributeDelegate<ParseGeoPoint?>()
    val phone by ParseAttributeDelegate<String?>()
    val minOrderPrice by ParseAttributeDelegate<Int?>()
    var name by ParseAttributeDelegate<String>()
    var customer by ParseAttributeDelegate<Customer?>()
    /**
     * schedules, isOpen and isOpenForPickup are plain fields, not delegated attributes. They are
     * held only by this instance.
     */
    var schedules: List<CustomerPointSaleSchedule>? = null

    /**
     * Defaults to false and, unlike isOpenForPickup, can never hold null.
     */
    var isOpen = false
    var isOpenForPickup: Boolean? = false
    var coverageEncode by ParseAttributeDelegate<String?>()
    var pickup by ParseAttributeDelegate<Boolean?>()
    var delivery by ParseAttributeDelegate<Boolean?>()
    val deliveryCostPickup by ParseAttributeDelegate<Int?>()

    /**
     * Delegates to the no-argument constructor first, then writes address and name through their
     * delegates. When name is omitted, it falls back to an empty value.
     */
    constructor(address: String, name: String = "") : this() {
        this.address = address
        this.name = name
    }

}
