/*
 * Keeps an order item's list of chosen modifier items: refreshModifiers resets it to the defaults,
 * add and remove edit it, and the rest read prices, names and object ids out of it in list order.
 */
package com.belretra.model.parse

fun ArrayList<OrderItemModifier>.refreshModifiers(modifierList: ArrayList<Modifier>) {
    // Clearing first drops earlier picks; modifiers with null items add nothing.
    clear()
    for (m in modifierList) {
        if (m.items != null) {
            // i tracks mi's position in m.items because the constructor looks the item up by
            // index.
            var i = 0
            for (mi in m.items!!) {
                if (mi.selectedByDefault) {
                    add(OrderItemModifier(m, i))
                }
                i++
            }
        }
    }
}

fun ArrayList<OrderItemModifier>.addModifierItem(modifier: Modifier, index: Int) {
    add(OrderItemModifier(modifier, index))
}

fun ArrayList<OrderItemModifier>.removeModifierItem(modifier: Modifier, index: Int) {
    // Removes the first entry that is equal by modifier and item, with price taking no part;
    // nothing changes if no entry matches.
    remove(OrderItemModifier(modifier, index))
}

fun ArrayList<OrderItemModifier>.sumPrices(): Int {
    var sum = 0
    // Adds the prices captured when each entry was built, not current item prices.
    forEach { sum += it.price }
    return sum
}

fun ArrayList<OrderItemModifier>.getModifierItems(): ArrayList<ModifierItem> {
    val modifierItems = ArrayList<ModifierItem>()
    forEach { modifierItems.add(it.modifierItem) }
    return modifierItems
}

fun ArrayList<OrderItemModifier>.getModifierNames(): ArrayList<String> {
    val names = ArrayList<String>()
    forEach { names.add(it.modifier.name!!) }
    return names
}

fun ArrayList<OrderItemModifier>.getModifierObjectIds(): ArrayList<String> {
    val objectIds = ArrayList<String>()
    forEach { objectIds.add(it.modifier.objectId) }
    return objectIds
}

fun ArrayList<OrderItemModifier>.getModifierItemNames(): ArrayList<String> {
    val names = ArrayList<String>()
    forEach { names.add(it.modifierItem.name!!) }
    return names
}

fun ArrayList<OrderItemModifier>.getModifierItemObjectIds(): ArrayList<String> {
    val objectIds = ArrayList<String>()
    forEach { objectIds.add(it.modifierItem.objectId) }
    return objectIds
}
