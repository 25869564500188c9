/*
 * Lets the user choose items from one modifier group of a product, either building a new selection
 * or editing one already on an order item, and reports the result to a ModifierGroupListener. The
 * caller must set product and modifier group before the view is created, and setting
 * orderItemModifierGroup switches the screen to edit mode. onViewCreated clears old selections,
 * builds the item views, seeds selectedModifiers and computes the starting total. After that, the
 * AdditionalItemListener callbacks enforce max, unique and required rules, keep selectedModifiers
 * and each item's selected flag in step, and show the running total as the toolbar title. Both
 * buttons check required groups before notifying the listener and going back.
 */
package com.belretra.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.belretra.analytics.Analytics
import com.belretra.cart.formatPrice
import com.belretra.listener.AdditionalItemListener
import com.belretra.listener.ModifierGroupListener
import com.belretra.model.parse.Modifier
import com.belretra.model.parse.ModifierGroup
import com.belretra.model.parse.ModifierItem
import com.belretra.model.parse.OrderItemModifier
import com.belretra.model.parse.OrderItemModifierGroup
import com.belretra.model.parse.Product
import com.belretra.model.parse.addModifierGroupViews
import com.belretra.model.parse.addModifierItem
import com.belretra.model.parse.clearAllSelections
import com.belretra.model.parse.clearSelections
import com.belretra.model.parse.countLeadingUnchecked
import com.belretra.model.parse.findUnselectedRequiredGroup
import com.belretra.model.parse.getModifierItems
import com.belretra.model.parse.refreshModifiers
import com.belretra.model.parse.removeModifierItem
import com.belretra.model.parse.sumPrices
import com.belretra.view.AdditionalItemView
import com.belretra.view.hideView
import com.belretra.view.showView
import com.inoutdelivery.superpet.R

class ModifierGroupFragment : Fragment(), AdditionalItemListener {


    private var rootView: View? = null

    fun getRootView(): View? {
        return rootView
    }

    /**
     * It must be set before the view is created, because onViewCreated dereferences it with !! for
     * the analytics event.
     */
    private var product: Product? = null

    fun setProduct(product: Product?) {
        this.product = product
    }

    private var inflater: LayoutInflater? = null

    private var listener: ModifierGroupListener? = null
    fun setListener(callBack: ModifierGroupListener?) {
        listener = callBack
    }

    fun getListener(): ModifierGroupListener? {
        return listener
    }

    /**
     * This starts empty. In edit mode it is replaced by the order item group's own items list, so
     * later add and remove calls change that list in place.
     */
    private var selectedModifiers = arrayListOf<OrderItemModifier>()
    fun getSelectedModifiers(): ArrayList<OrderItemModifier> {
        return selectedModifiers
    }

    private var modifierGroup: ModifierGroup? = null

    fun setModifierGroup(modifierGroup: ModifierGroup?) {
        this.modifierGroup = modifierGroup
    }

    fun getModifierGroup(): ModifierGroup? {
        return modifierGroup
    }

    private var orderItemModifierGroup: OrderItemModifierGroup? = null

    fun setOrderItemModifierGroup(orderItemModifierGroup: OrderItemModifierGroup?) {
        this.orderItemModifierGroup = orderItemModifierGroup
    }

    fun getOrderItemModifierGroup(): OrderItemModifierGroup? {
        return orderItemModifierGroup
    }

    /**
     * This becomes true only when orderItemModifierGroup was set before onViewCreated.
     */
    private var isEditing = false

    val add_btn: Button by lazy {
        getRootView()?.findViewById<View>(R.id.add_btn) as Button
    }

    val edit_btn: Button by lazy {
        getRootView()?.findViewById<View>(R.id.edit_btn) as Button
    }

    val toolbar: Toolbar by lazy {
        getRootView()?.findViewById<View>(R.id.toolbar) as Toolbar
    }

    val modifier_container: LinearLayout by lazy {
        getRootView()?.findViewById<View>(R.id.modifier_container) as LinearLayout
    }

    /**
     * This is the group price plus the prices of the selected items, in the integer units
     * formatPrice takes. The title shows it only while it is above 0.
     */
    private var totalPrice = 0

    /**
     * It starts true so that no callback acts during setup. onViewCreated clears it at the end,
     * and onItemRemoved sets it again briefly.
     */
    private var suppressListener = true

    private var modifiers = arrayListOf<Modifier>()

    companion object {

        private var priceKey = "productPrice"

        fun getPriceKey(): String {
            return this.priceKey
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        return inflater?.inflate(R.layout.fragment_group_modifier, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Analytics.trackEvent(Analytics.EventNames.productComboScreen, product!!.toMap())
        // It is assigned after the analytics call but before the first lazy view, the toolbar, is
        // read.
        rootView = view
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back)
        toolbar.setNavigationOnClickListener { activity.onBackPressed() }
        if (orderItemModifierGroup != null) {
            isEditing = true
        }
        // This shares the group's own list. Clearing runs before the views are built, so in edit
        // mode only the order item's existing items passed below come out checked.
        modifiers = modifierGroup?.modifiers!!
        modifiers.clearAllSelections()
        if (isEditing) {
            modifiers.addModifierGroupViews(
                context,
                modifier_container,
                activity,
                this,
                orderItemModifierGroup!!.items.getModifierItems()
            )
            selectedModifiers = orderItemModifierGroup!!.items
            // Edit mode swaps which button is visible, so only one of the two click paths can
            // fire.
            add_btn.hideView()
            edit_btn.showView()
            edit_btn.setOnClickListener {
                if (validateSelection()) {
                    // The listener gets the same group object whose items list selectedModifiers
                    // aliases, and that list already holds the edits.
                    listener?.onModifierGroupEdited(orderItemModifierGroup!!)
                    activity.onBackPressed()
                }
            }

        } else {
            modifiers.addModifierGroupViews(context, modifier_container, activity, this, null)
            // Add mode keeps the fragment's own list and runs it through refreshModifiers against
            // the freshly cleared modifiers.
            selectedModifiers.refreshModifiers(modifiers)
            add_btn.setOnClickListener {
                if (validateSelection()) {
                    listener?.onModifierGroupAdded(modifierGroup!!, selectedModifiers)
                    activity.onBackPressed()
                }
            }
        }

        // For example, a group price of 500 plus selected items of 150 and 0 gives 650, shown
        // formatted; a total of 0 leaves the title blank.
        totalPrice = modifierGroup?.getPriceValue()!!.toInt() + selectedModifiers.sumPrices()
        if (totalPrice > 0) {
            toolbar.title = formatPrice(totalPrice)
        } else {
            toolbar.title = ""
        }
        // From here on, the toggle callbacks change selections and the total.
        suppressListener = false
    }

    override fun onItemAdded(modifier: Modifier, modifierItem: ModifierItem, view: AdditionalItemView, viewGroup: ViewGroup) {
        if (!suppressListener) {
            // The count is taken before this item is flagged. With an effective max of 2 and two
            // items checked, 3 > 2, so the toggle is unchecked again and a toast is shown, leaving
            // the list and total unchanged. Unique or max-1 modifiers skip this check and swap the
            // selection instead.
            if ((modifier.countSelectedItems() + 1) > modifier.getEffectiveMaxSelect() && !modifier.selectUnique && modifier.getEffectiveMaxSelect() != 1) {
                view.toggle.isChecked = false
                Toast.makeText(
                    context,
                    getString(R.string.more_than_modifier_max_select, modifier.getEffectiveMaxSelect(), modifier.name, modifier.name),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // Single-choice modifier: uncheck the item selected before
                if ((modifier.selectUnique || modifier.getEffectiveMaxSelect() == 1) && modifier.countSelectedItems() > 0) {
                    // This is counted before clearSelections, which would leave every item
                    // unchecked. Child views sit one past their item index, so items [off, off,
                    // on] give selectedIndex 2 and child 3.
                    val selectedIndex = modifier.items!!.countLeadingUnchecked()
                    modifier.items!!.clearSelections()
                    (viewGroup.getChildAt(selectedIndex + 1) as AdditionalItemView).toggle.isChecked = false
                }
                // The item is recorded by its index in modifier.items and only then flagged, so
                // the counts above never include it.
                selectedModifiers.addModifierItem(modifier, modifier.items!!.indexOf(modifierItem))
                modifierItem.selected = true
                // The price is added only once the item is accepted, and the unchecked previous
                // item's price is not subtracted here.
                totalPrice += modifierItem.getPriceValue()
                if (totalPrice > 0) {
                    toolbar.title = formatPrice(totalPrice)
                } else {
                    toolbar.title = ""
                }
            }
        }
    }

    override fun onItemRemoved(modifier: Modifier, modifierItem: ModifierItem, view: AdditionalItemView, viewGroup: ViewGroup) {
        if (!suppressListener) {
            // A required modifier keeps its last selection checked
            if (modifier.required && modifier.countSelectedItems() == 1) {
                // This is set so that any add callback fired by re-checking the toggle is ignored
                // and the price is not counted twice. The item is still flagged selected, so the
                // selectedIndex points at its view.
                suppressListener = true
                val selectedIndex = modifier.items!!.countLeadingUnchecked()
                (viewGroup.getChildAt(selectedIndex + 1) as AdditionalItemView).toggle.isChecked = true
                suppressListener = false
            } else {
                // Removal reverses the add path: the entry is dropped by index, the flag is
                // cleared and the price is subtracted, so a total of 650 minus a 150 item shows
                // 500.
                selectedModifiers.removeModifierItem(modifier, modifier.items!!.indexOf(modifierItem))
                modifierItem.selected = false
                totalPrice -= modifierItem.getPriceValue()
                if (totalPrice > 0) {
                    toolbar.title = formatPrice(totalPrice)
                } else {
                    toolbar.title = ""
                }
            }
        }
    }

    /**
     * It returns false and shows a toast naming the group that findUnselectedRequiredGroup
     * returns. Both buttons call it, so the listener is never notified while that lookup finds a
     * group.
     */
    fun validateSelection(): Boolean {

        val errorGroup = findUnselectedRequiredGroup(modifiers)
        if (errorGroup != null) {
            Toast.makeText(context, context.resources.getString(R.string.required_modifier_notification, errorGroup), Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

}
