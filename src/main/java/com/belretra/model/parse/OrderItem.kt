/*
 * A Parse-stored cart line holds a product, a quantity and the chosen modifiers and modifier
 * groups, and keeps its price in step as modifiers are added or removed. The add and remove
 * methods shift price by each modifier's own price, while recalculatePrice rebuilds it from the
 * product price and both lists times the amount. Equality and hashing compare product, price and
 * both lists without regard to order, and toMap flattens the line into analytics properties.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.belretra.analytics.Analytics.PropertyNames
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("OrderItem")
class OrderItem : ParseObject {
    internal var product: Product by ParseAttributeDelegate()

    var price: Int by ParseAttributeDelegate()
        private set
    var amount: Int by ParseAttributeDelegate()
    var modifiers: ArrayList<OrderItemModifier> by ParseAttributeDelegate()
    var modifiersGroups: ArrayList<OrderItemModifierGroup> by ParseAttributeDelegate()
        private set

    constructor() : super()

    constructor(product: Product) : this() {
        amount = 1
        this.product = product
        // Price starts at the product's base price; its setter is private, so only this class
        // changes it.
        price = product.price
        modifiers = ArrayList()
        modifiersGroups = ArrayList()
    }

    /**
     * The copy resets amount to 1 and gets new lists holding the same entries, so adding to one
     * item's list leaves the other's unchanged.
     */
    constructor(other: OrderItem) : this() {
        amount = 1
        product = other.product
        price = other.price
        modifiers = ArrayList()
        modifiers.addAll(other.modifiers)
        modifiersGroups = ArrayList()
        modifiersGroups.addAll(other.modifiersGroups)
    }

    fun addModifier(modifier: Modifier, index: Int) {
        val orderItemModifier = OrderItemModifier(modifier, index)
        modifiers.add(orderItemModifier)
        // The modifier's price is added once, whatever the amount.
        price += orderItemModifier.price
    }

    fun removeModifier(modifier: Modifier, index: Int) {
        val orderItemModifier = OrderItemModifier(modifier, index)
        // Removal depends on OrderItemModifier equality, since a new instance is built from the
        // same modifier and index.
        modifiers.remove(orderItemModifier)
        price -= orderItemModifier.price
    }

    fun addModifierGroup(orderItemModifierGroup: OrderItemModifierGroup) {
        modifiersGroups.add(orderItemModifierGroup)
        price += orderItemModifierGroup.getTotalPrice()
    }

    fun removeModifierGroup(orderItemModifierGroup: OrderItemModifierGroup) {
        modifiersGroups.remove(orderItemModifierGroup)
        price -= orderItemModifierGroup.getTotalPrice()
    }

    fun clearModifiers() {
        // Only the single modifiers are cleared; the groups and price stay as they are.
        modifiers.clear()
    }

    fun recalculatePrice() {
        // Example: product 1000, modifiers summing 200, groups 300 and amount 2 give 3000.
        price = (product.price + modifiers.sumPrices() + modifiersGroups.sumPrices()) * amount
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OrderItem) {
            return false
        }
        // Lists match by size and containsAll, so the order of entries does not matter.
        return product == other.product &&
                price == other.price &&
                (modifiers.size == other.modifiers.size && modifiers.containsAll(other.modifiers)) &&
                (modifiersGroups.size == other.modifiersGroups.size) && modifiersGroups.containsAll(other.modifiersGroups)
    }

    override fun hashCode(): Int {
        var result = 1
        // Each factor is a hash plus 31, and the factors are multiplied together; set hashes
        // ignore entry order, in line with equals.
        result *= product.hashCode() + 31
        result *= price + 31
        result *= modifiers.toSet().hashCode() + 31
        result *= modifiersGroups.toSet().hashCode() + 31
        return result
    }

    fun toMap(): HashMap<String, Any?> {
        return hashMapOf(
            PropertyNames.price to price,
            PropertyNames.amount to amount,
            PropertyNames.productId to product.fetchIfNeeded<Product>().objectId,
            PropertyNames.productName to product.fetchIfNeeded<Product>().name,
            PropertyNames.modifiersNames to modifiers.getModifierNames(),
            PropertyNames.modifiersIds to modifiers.getModifierObjectIds(),
            PropertyNames.modifierItemsNames to modifiers.getModifierItemNames(),
            PropertyNames.modifierItemsIds to modifiers.getModifierItemObjectIds(),
            PropertyNames.modifierGroupsNames to modifiersGroups.getGroupNames(),
            PropertyNames.modifierGroupsIds to modifiersGroups.getGroupObjectIds(),
            PropertyNames.modifierGroupsModifiersIds to modifiersGroups.getModifierObjectIds(),
            PropertyNames.modifierGroupModifiersNames to modifiersGroups.getModifierNames(),
            PropertyNames.modifierGroupModifierItemsNames to modifiersGroups.getModifierItemNames(),
            PropertyNames.modifierGroupModifierItemsIds to modifiersGroups.getModifierItemObjectIds()
        )
    }

}
