/*
 * Maps the Parse class registered as Modifier: a named set of ModifierItem choices with selection
 * limits, compared by objectId. It counts the items flagged as selected and works out the largest
 * number of selections allowed.
 */
package com.belretra.model.parse

import com.belretra.ParseAttributeDelegate
import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Modifier")
class Modifier: ParseObject() {

    var name by ParseAttributeDelegate<String?>()

    var items by ParseAttributeDelegate<List<ModifierItem>?>()

    var maxSelect: Int? by ParseAttributeDelegate<Int?>()
    var selectUnique: Boolean by ParseAttributeDelegate<Boolean>()
    var required: Boolean by ParseAttributeDelegate<Boolean>()

    override fun hashCode(): Int {
        return objectId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other is Modifier) {
            return objectId.equals(other.objectId)
        }

        return false
    }

    /**
     * Counts items whose local selected flag is true; a null items list gives 0.
     */
    fun countSelectedItems(): Int {
        var selectedItems = 0

        items?.forEach {
            if (it.selected) {
             selectedItems++
            }
        }

        return selectedItems;
    }

    /**
     * selectUnique wins with 1; otherwise maxSelect is used when set, else the item count. For
     * example, 4 items with a null maxSelect give 4, and a maxSelect of 2 gives 2.
     */
    fun getEffectiveMaxSelect(): Int {
        var maxSelections = 0

        if (selectUnique) {
            maxSelections = 1
        } else {
            maxSelections = items?.size ?: 0
            try {
                // A null maxSelect makes !! throw, which is caught here, so the item count stays
                // in place.
                maxSelections = maxSelect!!
            } catch (ex: Exception) { }
        }

        return maxSelections
    }

}
