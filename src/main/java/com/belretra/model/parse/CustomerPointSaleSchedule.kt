/*
 * Maps the Parse class registered as CustomerPointSaleSchedule: an hour range held as strings, a
 * list of active day numbers and a nullable link to its CustomerPointSale.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("CustomerPointSaleSchedule")
class CustomerPointSaleSchedule: ParseObject() {

    var hourStart by ParseAttributeDelegate<String?>()
    var hourEnd by ParseAttributeDelegate<String?>()
    var daysActive by ParseAttributeDelegate<List<Int>?>()
    var customerPointSale by ParseAttributeDelegate<CustomerPointSale?>()

    companion object
}
