/*
 * Read-only Parse "ProductPointSale" object linking an optional Product and CustomerPointSale with
 * a non-null integer price of its own.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("ProductPointSale")
class ProductPointSale : ParseObject() {
    val product: Product? by ParseAttributeDelegate()
    val pointSale: CustomerPointSale? by ParseAttributeDelegate()
    val price: Int by ParseAttributeDelegate()
}
