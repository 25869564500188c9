/*
 * Parse "Category" object with an optional name and image file plus read-only image width and
 * height, all backed by ParseAttributeDelegate; it is Serializable and identified by objectId
 * alone.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import java.io.Serializable

@ParseClassName("Category")
class Category : ParseObject(), Serializable {
    var name: String? by ParseAttributeDelegate()
    var image: ParseFile? by ParseAttributeDelegate()
    private var fallbackUrl: String? = null
    val imageWidth: Int? by ParseAttributeDelegate()
    val imageHeight: Int? by ParseAttributeDelegate()

    /**
     * Equality ignores every field but objectId, and hashCode uses the same value, so sets and
     * maps treat two instances of one record as the same key.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Category) {
            return false
        }

        return objectId.equals(other.objectId)
    }

    override fun hashCode(): Int {
        return objectId.hashCode()
    }

    // URL of the image file if one is set, otherwise the fallback URL
    val imageUrl: String? get() = if (image != null) image!!.url else fallbackUrl
}
