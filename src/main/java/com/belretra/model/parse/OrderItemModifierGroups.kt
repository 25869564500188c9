/*
 * Flattens a list of chosen modifier groups into a total and into parallel lists of names and
 * object ids. These lists hold either one entry per group or, through the per-item helpers, one
 * entry per chosen item, in group order and then item order.
 */
package com.belretra.model.parse

/**
 * Adds each group's getTotalPrice: its own price plus its selected item prices.
 */
fun ArrayList<OrderItemModifierGroup>.sumPrices(): Int {
    var sum = 0
    forEach { sum += it.getTotalPrice() }
    return sum
}

fun ArrayList<OrderItemModifierGroup>.getGroupNames(): ArrayList<String> {
    val names = ArrayList<String>()
    // name!! throws if any group has no name; an empty list gives an empty result.
    forEach { names.add(it.group.name!!) }
    return names
}

fun ArrayList<OrderItemModifierGroup>.getGroupObjectIds(): ArrayList<String> {
    val objectIds = ArrayList<String>()
    forEach { objectIds.add(it.group.objectId) }
    return objectIds
}

fun ArrayList<OrderItemModifierGroup>.getModifierNames(): ArrayList<String> {
    val names = ArrayList<String>()
    // Concatenates each group's modifier names, so a modifier picked twice appears twice.
    forEach { names.addAll(it.items.getModifierNames()) }
    return names
}

fun ArrayList<OrderItemModifierGroup>.getModifierObjectIds(): ArrayList<String> {
    val objectIds = ArrayList<String>()
    forEach { objectIds.addAll(it.items.getModifierObjectIds()) }
    return objectIds
}

fun ArrayList<OrderItemModifierGroup>.getModifierItemNames(): ArrayList<String> {
    val names = ArrayList<String>()
    forEach { names.addAll(it.items.getModifierItemNames()) }
    return names
}

fun ArrayList<OrderItemModifierGroup>.getModifierItemObjectIds(): ArrayList<String> {
    val objectIds = ArrayList<String>()
    forEach { objectIds.addAll(it.items.getModifierItemObjectIds()) }
    return objectIds
}
