/*
 * Maps the Parse class registered as CustomerType, linked to a Customer, with a local selected
 * flag kept outside the delegated attributes.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject

@ParseClassName("CustomerType")
class CustomerType: ParseObject()  {

    var name by ParseAttributeDelegate<String>()
    var image by ParseAttributeDelegate<ParseFile>()
    var customer by ParseAttributeDelegate<Customer?>()
    var selected: Boolean = false

    /**
     * Equality and hashCode use only objectId, so the selected flag never affects comparisons or
     * set membership.
     */
    override fun equals(other: Any?): Boolean {
        if (other is CustomerType) {
            return objectId.equals(other.objectId)
        }

        return false
    }

    override fun hashCode(): Int {
        return objectId.hashCode()
    }
}
