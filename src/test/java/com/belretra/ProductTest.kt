/*
 * Opens a product in MainActivity's store and checks that its modifiers, their limits and its
 * combo group set both the shown price and the cart lines the product makes. The helpers act on
 * the fragment at the top of the back stack and find items by their text. Fragment changes are
 * committed with executePendingTransactions before the new screen is read. The last test checks
 * that the retained product fragment draws its name, price and picture again after the activity is
 * recreated.
 */
package com.belretra

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import com.belretra.activity.MainActivity
import com.belretra.cart.Cart
import com.belretra.fragments.ModifierGroupFragment
import com.belretra.fragments.ProductDetailFragment
import com.belretra.imageloader.ImageLoaderManager
import com.belretra.view.AdditionalItemView
import com.belretra.view.GroupModifierItemView
import com.inoutdelivery.superpet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The product's modifiers and group set its price and the cart line it makes. */
class ProductTest : AppTest() {

    /**
     * The product detail is whatever fragment top returns; the cast fails if another screen is on
     * top.
     */
    private fun detail(main: MainActivity) = top(main) as ProductDetailFragment

    /**
     * Clicks the toggle of the modifier item with that text, which checks or unchecks it.
     */
    private fun choose(main: MainActivity, item: String) =
            find(detail(main).view!!, AdditionalItemView::class.java, item)!!.toggle.performClick()

    private fun button(main: MainActivity, id: Int) = detail(main).view!!.findViewById<View>(id).performClick()

    private fun cartLines(main: MainActivity): List<String> {
        expandCart(main)
        // The cart items list is read only after layout, so its texts match what it shows.
        idleUntil("the cart panel") { !main.cartView.cartItemsRv.isLayoutRequested }
        return texts(main.cartView.cartItemsRv)
    }

    @Test
    fun modifiersSetThePriceAndTheCartLine() {
        val main = openStore(product = "prodPremiumAdulto")
        assertEquals("$ 45.000", detail(main).price.text.toString())

        choose(main, "Cordero")            // Sabor is unique: Cordero (+3000) takes Pollo's place
        choose(main, "Snack dental")       // Extras: at most 2
        choose(main, "Galletas")
        choose(main, "Vitaminas")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Puedes elegir máximo 2 opciones en Extras"))
        assertFalse(find(detail(main).view!!, AdditionalItemView::class.java, "Vitaminas")!!.toggle.isChecked)
        assertFalse(find(detail(main).view!!, AdditionalItemView::class.java, "Pollo")!!.toggle.isChecked)
        // 45,000 plus 3,000 for Cordero is 48,000, so the two accepted extras add 9,000 together.
        assertEquals("$ 57.000", detail(main).price.text.toString())

        // The combo group (10000, Pelota by default) is chosen in its own screen
        find(detail(main).view!!, GroupModifierItemView::class.java, "Combo bienestar")!!.performClick()
        // Committing opens the group screen; adding the group with its default raises the price by
        // the group's 10,000, from 57,000 to 67,000.
        main.supportFragmentManager.executePendingTransactions()
        (top(main) as ModifierGroupFragment).add_btn.performClick()
        main.supportFragmentManager.executePendingTransactions()
        assertEquals("$ 67.000", detail(main).price.text.toString())
        // and edited again: Cuerda instead of Pelota
        find(detail(main).view!!, GroupModifierItemView::class.java, "Combo bienestar")!!.performClick()
        main.supportFragmentManager.executePendingTransactions()
        val combo = top(main) as ModifierGroupFragment
        find(combo.view!!, AdditionalItemView::class.java, "Cuerda")!!.toggle.performClick()
        combo.edit_btn.performClick()
        main.supportFragmentManager.executePendingTransactions()
        // Swapping Pelota for Cuerda leaves the price at 67,000.
        assertEquals("$ 67.000", detail(main).price.text.toString())

        button(main, R.id.add_to_cart_button_general)
        button(main, R.id.add_to_cart_button)      // the same choice again: one line, two units
        // Two units at 67,000 each make the 134,000 line total.
        assertEquals(listOf("2", "Concentrado Premium Adulto 2 kg", "$ 134.000"), cartLines(main).take(3))
        assertTrue(cartLines(main).containsAll(listOf("• Cordero", "• Cuerda")))
        button(main, R.id.remove_from_cart_button)
        assertEquals(listOf("1", "Concentrado Premium Adulto 2 kg", "$ 67.000"), cartLines(main).take(3))

        // Galletas was checked, so this click unchecks it: 67,000 less 63,000 shows that Galletas
        // costs 4,000, which leaves 5,000 for the dental snack.
        choose(main, "Galletas")           // another choice makes another line
        button(main, R.id.add_to_cart_button)
        assertEquals(2, Cart.getCartItems().size)
        assertTrue(cartLines(main).containsAll(listOf("$ 67.000", "$ 63.000")))
        // The quantity counts this product's units over both lines, one unit each.
        assertEquals("2", detail(main).quantityCart.text.toString())

        // Emptied from the cart panel, the product screen offers "add" again
        main.cartView.emptyCart.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the empty cart") { Cart.isEmpty }
        // With no units in the cart, the quantity view shows the add label instead of a number.
        assertEquals(app.getString(R.string.add), detail(main).quantityCart.text.toString())
    }

    @Test
    fun aMissingRequiredModifierBlocksTheAdd() {
        val main = openStore()
        val product = product("prodPremiumAdulto")
        // A Sabor without a default choice
        product.modifiers!!.first { it.name == "Sabor" }.items!!.forEach { it.put("selectedByDefault", false) }
        main.addProductDetail(product)
        main.supportFragmentManager.executePendingTransactions()

        button(main, R.id.add_to_cart_button_general)
        assertEquals("Debes elegir una opción de Sabor", ShadowToast.getTextOfLatestToast())
        assertTrue(Cart.isEmpty)

        choose(main, "Carne")
        button(main, R.id.add_to_cart_button_general)
        // totalQuantity is compared as a String, not a number.
        assertEquals("1", Cart.totalQuantity)
    }

    @Test
    fun aRotatedProductShowsItsNameAndPictureAgain() {
        val main = openStore()
        ImageLoaderManager.init(main)   // as the splash does when the app starts
        main.addProductDetail(product("prodPremiumAdulto"))
        main.supportFragmentManager.executePendingTransactions()
        val detail = detail(main)
        // A height above zero means the picture has been laid out.
        idleUntil("the picture") { detail.image.layoutParams.height > 0 }

        main.recreate()   // the fragment is retained: the new activity shows it with a new view
        // The fragment is the same object, so its activity becomes the new one and its view is
        // rebuilt.
        idleUntil("the rotated screen") { detail.activity.let { it != null && it !== main } && detail.view != null }
        assertTrue(texts(detail.view!!).containsAll(listOf("Concentrado Premium Adulto 2 kg", "$ 45.000")))
        // This wait is given a limit of 10000 so the picture has time to load again.
        idleUntil("the picture again", 10000) { detail.image.layoutParams.height > 0 }
    }
}
