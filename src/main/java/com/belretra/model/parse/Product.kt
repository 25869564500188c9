/*
 * Parse "Product" object holding name, description, image, category and modifier lists through
 * ParseAttributeDelegate, identified by objectId alone like Category. Its price comes lazily from
 * Cart.getProductPrice rather than from priceDefault; toMap and calculatePrice both read that
 * cached value, so whichever runs first triggers the Cart lookup.
 */
package com.belretra.model.parse

import com.belretra.BelretraApp
import com.belretra.ParseAttributeDelegate
import com.belretra.analytics.Analytics
import com.belretra.cart.Cart
import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import java.io.Serializable
import java.util.HashMap

@ParseClassName("Product")
class Product : ParseObject(), Serializable {
    var image: ParseFile? by ParseAttributeDelegate()
    var name: String? by ParseAttributeDelegate()
    var description: String? by ParseAttributeDelegate()
    var priceDefault: Int by ParseAttributeDelegate()
    var category: Category by ParseAttributeDelegate()
    var modifiers: List<Modifier>? by ParseAttributeDelegate()
    var modifiersGroups: List<ModifierGroup>? by ParseAttributeDelegate()

    // Resolved once, on first access
    val price: Int by lazy { Cart.getProductPrice(this) }

    val imageWidth: Int? by ParseAttributeDelegate()
    val imageHeight: Int? by ParseAttributeDelegate()

    override fun equals(other: Any?): Boolean {
        if (other !is Product) {
            return false
        }

        return objectId.equals(other.objectId)
    }

    override fun hashCode(): Int {
        return objectId.hashCode()
    }

    /**
     * Builds the analytics properties; category is declared non-null, so reading its objectId and
     * name here expects the category to be set.
     */
    fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
                Analytics.PropertyNames.productId to objectId,
                Analytics.PropertyNames.productName to name,
                Analytics.PropertyNames.price to price,
                Analytics.PropertyNames.categoryId to category.objectId,
                Analytics.PropertyNames.categoryName to category.name
        )
    }

    /**
     * Starts from price and adds getPriceValue of every modifier item marked selectedByDefault,
     * e.g. price 500 with default items worth 100 and 50 gives 650. Any Throwable is logged
     * through BelretraApp.instance when one exists, and the plain price is returned instead.
     */
    fun calculatePrice(): Int {
        try {
            var finalProductPrice = price

            modifiers?.let {
                for (modifier in it) {
                    modifier.items?.let { items ->
                        if (items.isNotEmpty()) {
                            for (item in items) {
                                if (item.selectedByDefault) {
                                    finalProductPrice += item.getPriceValue()
                                }
                            }
                        }
                    }
                }
            }
            return finalProductPrice
        } catch (throwable: Throwable) {
            BelretraApp.instance?.logException(throwable)
        }

        return price
    }
}
