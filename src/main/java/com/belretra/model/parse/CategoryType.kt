/*
 * Parse "CategoryType" object holding only an optional name, read and written through
 * ParseAttributeDelegate.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("CategoryType")
class CategoryType : ParseObject() {
    var name: String? by ParseAttributeDelegate()
}
