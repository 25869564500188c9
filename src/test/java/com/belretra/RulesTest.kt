/*
 * Builds Parse model objects in memory with createWithoutData and put, never saving them, and
 * checks the rules computed from them. The rules covered are an order line's price, built from the
 * product price, its modifier item prices and its groups; when two lines count as equal; modifier
 * selection limits and required groups; and the cart's delivery fee. The extras, toy and product
 * fixtures are lazy and shared by the tests. Static state such as Cart.productPrices, Cart.store
 * and app.business is set inside each test that reads it.
 */
package com.belretra

import com.belretra.cart.Cart
import com.belretra.model.parse.Customer
import com.belretra.model.parse.CustomerPointSale
import com.belretra.model.parse.Modifier
import com.belretra.model.parse.ModifierGroup
import com.belretra.model.parse.ModifierItem
import com.belretra.model.parse.OrderItem
import com.belretra.model.parse.OrderItemModifier
import com.belretra.model.parse.OrderItemModifierGroup
import com.belretra.model.parse.Product
import com.belretra.model.parse.findUnselectedRequiredGroup
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The pricing, merging, limit and fee rules that the product screen and the cart rest on. */
class RulesTest : AppTest() {

    /**
     * Each pair is put in order, so a later pair with the same key replaces an earlier one. The
     * modifier helper relies on this so that its extra fields override its defaults.
     */
    private fun <T : ParseObject> obj(type: Class<T>, id: String, vararg fields: Pair<String, Any>): T =
            ParseObject.createWithoutData(type, id).apply { fields.forEach { (key, value) -> put(key, value) } }

    /**
     * Item ids are the modifier id plus the index, for example rExtras0 and rExtras1. The defaults
     * required false and selectUnique false come before the extra fields, so rUnique's
     * selectUnique true wins.
     */
    private fun modifier(id: String, vararg prices: Int, fields: Array<Pair<String, Any>> = arrayOf()) = obj(Modifier::class.java, id,
            "name" to id, "required" to false, "selectUnique" to false, "items" to prices.mapIndexed { i, price -> obj(ModifierItem::class.java, "$id$i", "price" to price) }, *fields)

    /**
     * Two items priced 500 and 300, which the price test adds to the product price.
     */
    private val extras by lazy { modifier("rExtras", 500, 300) }
    /**
     * Both items cost 0, so toys in a combo change only which choices a line holds, never its
     * price.
     */
    private val toy by lazy { modifier("rToy", 0, 0) }
    /**
     * priceDefault 1000 is what the line costs when Cart.productPrices has no entry for rProduct.
     */
    private val product by lazy { obj(Product::class.java, "rProduct", "priceDefault" to 1000) }

    /**
     * Each number is an index into extras' items, passed to addModifier; the same index given
     * twice adds it twice.
     */
    private fun item(vararg extrasChosen: Int, group: OrderItemModifierGroup? = null) = OrderItem(product).apply {
        extrasChosen.forEach { addModifier(extras, it) }
        group?.let { addModifierGroup(it) }
    }

    /**
     * A group priced 10000 holding one toy choice per index given.
     */
    private fun combo(vararg toys: Int) = OrderItemModifierGroup(obj(ModifierGroup::class.java, "rCombo", "price" to 10000),
            ArrayList(toys.map { OrderItemModifier(toy, it) }))

    @Test
    fun orderItemPriceFollowsThePointOfSaleItsModifiersAndGroups() {
        // The point of sale's price is keyed by product objectId and replaces priceDefault 1000.
        Cart.productPrices = hashMapOf("rProduct" to 1200)
        val item = item(0, 1)
        // 1200 for the product plus 500 and 300 for both extras gives 2000.
        assertEquals(2000, item.price)
        item.removeModifier(extras, 0)
        // Dropping index 0 takes off its 500: 2000 - 500 = 1500.
        assertEquals(1500, item.price)
        val group = OrderItemModifierGroup(obj(ModifierGroup::class.java, "rCombo", "price" to 10000), arrayListOf(OrderItemModifier(extras, 1)))
        item.addModifierGroup(group)
        // The group adds its own 10000 plus the 300 of the extras item it holds: 1500 + 10000 +
        // 300 = 11800.
        assertEquals(11800, item.price)
        item.recalculatePrice()         // after the group was edited in its screen
        assertEquals(11800, item.price)
        item.removeModifierGroup(group)
        // Removing the group takes off both its price and its item's: 11800 - 10300 = 1500.
        assertEquals(1500, item.price)
        // A product the point of sale doesn't list keeps its default price
        assertEquals(900, OrderItem(obj(Product::class.java, "rOther", "priceDefault" to 900)).price)
    }

    @Test
    fun linesAreEqualWhenTheyHoldTheSameChoices() {
        // The order of choices and the amount do not matter: indices 0,1 equal indices 1,0 with
        // amount 3.
        assertEquals(item(0, 1), item(1, 0).apply { amount = 3 })
        assertFalse(item(0) == item(1))
        assertFalse(item(0) == item(0, 1))
        // The same free combo with one toy more is another line
        val one = item(group = combo(0))
        val two = item(group = combo(0, 1))
        // Both directions are checked, because the one-toy list is a prefix of the two-toy list
        // and a one-sided comparison could call them equal.
        assertFalse(one == two || two == one)
        // A freshly built combo with the same toy matches, so groups are compared by content, not
        // by object identity.
        assertEquals(one, item(group = combo(0)))
    }

    @Test
    fun modifierLimits() {
        // selectUnique caps the limit at 1 even though maxSelect says 3.
        assertEquals(1, modifier("rUnique", 0, 0, 0, fields = arrayOf("selectUnique" to true, "maxSelect" to 3)).getEffectiveMaxSelect())
        assertEquals(2, modifier("rMax", 0, 0, 0, fields = arrayOf("maxSelect" to 2)).getEffectiveMaxSelect())
        // With neither maxSelect nor selectUnique set, the limit is the item count, 3.
        assertEquals(3, modifier("rFree", 0, 0, 0).getEffectiveMaxSelect())

        val required = modifier("rRequired", 0, 0, fields = arrayOf("required" to true, "selectUnique" to true))
        // extras is not required, so it is skipped; the result is the id of the required modifier
        // that has nothing selected.
        assertEquals("rRequired", findUnselectedRequiredGroup(listOf(extras, required)))
        // The selection is made on the ModifierItem itself, and countSelectedItems counts those
        // flags.
        required.items!![1].selected = true
        assertEquals(1, required.countSelectedItems())
        assertNull(findUnselectedRequiredGroup(listOf(extras, required)))
    }

    @Test
    fun deliveryFeeFollowsTheBusinessRateAndThePickupCost() {
        // The store charges 3500 for delivery and 1000 for pickup.
        Cart.store = obj(CustomerPointSale::class.java, "rStore", "deliveryCost" to 3500, "deliveryCostPickup" to 1000)
        app.business = obj(Customer::class.java, "rBusiness", "serviceCost" to 4000, "blockCustomersDeliveryPrice" to false)
        // With the block flag false, the store's own delivery cost is used.
        assertEquals(3500, Cart.deliveryFee)
        app.business!!.put("blockCustomersDeliveryPrice", true)
        // With the flag true, the business's serviceCost of 4000 replaces the store's 3500.
        assertEquals(4000, Cart.deliveryFee)
        // commit writes synchronously, so the fee read on the next line already sees pickup;
        // pickup then beats both other rates.
        app.editor.putBoolean(BelretraApp.pickupKey, true).commit()
        assertEquals(1000, Cart.deliveryFee)
    }
}
