/*
 * Builds a Parse query for Order objects that pulls in the nested item, product, modifier,
 * consumer, point-of-sale, state and payment records, with the newest orders first by creation
 * time.
 */
package com.belretra.analytics

import com.belretra.model.parse.Order
import com.parse.ParseQuery

/**
 * Prepare Orders ParseQuery
 */
fun buildOrderQuery(): ParseQuery<Order> {
    val query = ParseQuery.getQuery(Order::class.java)
    // Each include names a dotted pointer path, so the objects it points to arrive already fetched
    // in the same response.
    query.include("items.product")
    query.include("items.modifiers.modifier.items")
    query.include("items.modifiers.modifierItem")
    query.include("items.modifiers.items.modifierItem")
    query.include("items.modifiersGroups.modifierGroup.items")
    query.include("items.modifiersGroups.items.modifier")
    query.include("items.modifiersGroups.items.modifierItem")
    query.include("consumerAddress.consumer")
    query.include("pointSale.customer")
    query.include("state")
    query.include("creditCardCharge")
    query.include("paymentMethod")
    query.addDescendingOrder("createdAt")
    return query
}
