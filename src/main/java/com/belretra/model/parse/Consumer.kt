/*
 * Parse "Consumer" object tying a ParseUser to email, name, phone and an image file; every field
 * but image is declared non-null, all through ParseAttributeDelegate.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser

@ParseClassName("Consumer")
class Consumer : ParseObject() {
    var user: ParseUser by ParseAttributeDelegate()
    var email: String by ParseAttributeDelegate()
    var name: String by ParseAttributeDelegate()
    var phone: String by ParseAttributeDelegate()
    var image: ParseFile? by ParseAttributeDelegate()
}
