/*
 * Clears the in-memory selected flag on every CustomerType in place.
 */
package com.belretra.model.parse

fun List<CustomerType>.deselectAll() {
    for (t in this) {
        t.selected = false
    }
}
