/*
 * Shows one product taken from the fragment arguments and builds an OrderItem from it as the user
 * picks modifier items and modifier groups; the running price goes to the price label and the
 * toolbar title. onCreate reads the product, onViewCreated stores the root view and posts
 * bindViews, and bindViews creates the OrderItem, loads the image, renders the modifiers and wires
 * the cart buttons. Item toggles reach onItemAdded and onItemRemoved, which change the OrderItem
 * only while suppressCallbacks is false. Group choices go through ModifierGroupFragment, which
 * reports back through onModifierGroupAdded and onModifierGroupEdited. Between onStart and onStop
 * the fragment is registered with MainActivity and Cart, so cart changes refresh the buttons.
 */
package com.belretra.fragments

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.belretra.activity.MainActivity
import com.belretra.activity.addFragmentToBackStack
import com.belretra.activity.getScreenWidth
import com.belretra.analytics.Analytics
import com.belretra.cart.Cart
import com.belretra.cart.formatPrice
import com.belretra.imageloader.ImageLoaderManager
import com.belretra.listener.AdditionalItemListener
import com.belretra.listener.BaseListener
import com.belretra.listener.ModifierGroupListener
import com.belretra.listener.OnSelectionListener
import com.belretra.model.parse.Modifier
import com.belretra.model.parse.ModifierGroup
import com.belretra.model.parse.ModifierItem
import com.belretra.model.parse.OrderItem
import com.belretra.model.parse.OrderItemModifier
import com.belretra.model.parse.OrderItemModifierGroup
import com.belretra.model.parse.Product
import com.belretra.model.parse.addModifierGroupItemViews
import com.belretra.model.parse.addModifierGroupViews
import com.belretra.model.parse.applyToOrderItem
import com.belretra.model.parse.clearAllSelections
import com.belretra.model.parse.clearSelections
import com.belretra.model.parse.countLeadingUnchecked
import com.belretra.model.parse.sumPrices
import com.belretra.view.AdditionalItemView
import com.belretra.view.GroupModifierItemView
import com.belretra.view.hideView
import com.belretra.view.showView
import com.belretra.view.tintDrawable
import com.inoutdelivery.superpet.R

class ProductDetailFragment : AnimatedFragment(),BaseListener, ModifierGroupListener, OnSelectionListener,
    AdditionalItemListener,Cart.CartChangeListener {

    /**
     * Each getter looks its view up again on every access. The casts throw when rootView is null
     * or the id is missing, so they are only usable after onViewCreated.
     */
    val toolbar: Toolbar get() = rootView?.findViewById<View>(R.id.toolbar) as Toolbar
    val description: TextView get() = rootView?.findViewById<View>(R.id.description) as TextView
    val image: ImageView get() = rootView?.findViewById<View>(R.id.product_image) as ImageView
    val modifierContainer: LinearLayout get() = rootView?.findViewById<View>(R.id.modifier_container) as LinearLayout
    val groupModifierContainer: LinearLayout get() = rootView?.findViewById<View>(R.id.group_modifiers_container) as LinearLayout
    val netPrice: TextView get() = rootView?.findViewById<View>(R.id.net_price) as TextView
    val name: TextView get() = rootView?.findViewById<View>(R.id.name) as TextView
    val price: TextView get() = rootView?.findViewById<View>(R.id.price) as TextView
    val addToCartButton: View? get() = rootView?.findViewById<View>(R.id.add_to_cart_button)
    val removeFromCartButton: View? get() = rootView?.findViewById<View>(R.id.remove_from_cart_button)
    val addToCartGeneralButton: View? get() = rootView?.findViewById<View>(R.id.add_to_cart_button_general)
    /**
     * Needs the context to be an Activity, since the cast throws otherwise.
     */
    val screenWidth: Int get() = (context as Activity).getScreenWidth()
    val quantityCart: TextView get() = rootView?.findViewById<View>(R.id.quantity_cart) as TextView
    val loading: View? get() = rootView?.findViewById<View>(R.id.loading)

    private var product : Product? = null
    /**
     * Created in bindViews and replaced by a new instance after each addToCart. The many `!!` uses
     * below assume bindViews has already run.
     */
    var orderItem: OrderItem? = null
        private set
    var rootView: View? = null
        private set
    /**
     * Read by the image loader callback, which may finish after onStop.
     */
    var stopped: Boolean = false
        private set


    /**
     * Filled from product.modifiers in renderModifiers. Only set, never read outside that method.
     */
    private var modifiers: List<Modifier>? = ArrayList()
    /**
     * Starts true so that item callbacks fired while modifier views are first built do not change
     * the OrderItem.
     */
    private var suppressCallbacks = true

    companion object {
        /**
         * Argument key under which the caller must put a Serializable Product.
         */
        val productKey = "product"
    }

    override fun onCreateView(inflater: LayoutInflater?, group: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Keeps the fragment instance, and so product and orderItem, across configuration changes.
        // The view is still recreated and bound again.
        setRetainInstance(true)
        return inflater?.inflate(R.layout.fragment_product_detail, group, false)
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        // Posts bindViews to the UI thread. Every view access there goes through rootView, so the
        // assignment above must come first.
        activity.runOnUiThread {bindViews()}

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the argument is missing, and it sits outside the try below.
        product = (arguments.getSerializable(productKey) as Product)

        try{
            // Clears any selections the passed Product still carries, so every screen starts with
            // no chosen items.
            if (product?.modifiers !=null && product?.modifiers!!.isNotEmpty()){
                for (modifier in product?.modifiers!!){
                    modifier.items?.let { it.clearSelections() }
                }

            }
            Analytics.trackEvent(Analytics.EventNames.productDetailScreen, product!!.toMap())

        }catch(e: Exception){
                Log.e("errorMod", e.toString())
            }
    }

    override fun onStart() {
        super.onStart()
        this.stopped = false
        (activity as MainActivity).setItemClickListener(this@ProductDetailFragment)
        // Paired with the removals in onStop, so cart callbacks only arrive while the fragment is
        // started.
        Cart.addChangeListener(this)

    }

    override fun onStop() {
        super.onStop()
        this.stopped = true
        (activity as MainActivity).clearItemClickListener(this@ProductDetailFragment)
        Cart.removeChangeListener(this)
    }

    fun updatePrice(price: String) {
        // Compares against the formatted string. A price that formats as "$ 0" hides the label and
        // blanks the toolbar title instead of showing a zero.
        if (price == "$ 0") {
            this.price.text = ""
            this.price.visibility = View.GONE
            toolbar.title = ""
        } else {
            this.price.text = price
            this.price.visibility = View.VISIBLE
            toolbar.title = price
        }
    }

    fun bindViews() {
        if (product != null){
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_back)
                toolbar.setNavigationOnClickListener { activity.onBackPressed() }
                // A fresh OrderItem for the product. It is rebuilt on each bind, for example after
                // a rotation of the retained fragment.
                this.orderItem = OrderItem(product!!)
                name.text = product?.name
                description.text = product?.description
                val layoutParams = image.layoutParams
                // Collapses the image to zero height until a bitmap arrives, so a product without
                // an image takes no space.
                layoutParams.height = 0
                image.layoutParams = layoutParams

                if (product!!.image != null){
                    // The spinner is shown only when there is an image to load, and the load
                    // callback hides it again.
                    loading.showView()
                    val imageLoader = ImageLoaderManager.imageLoader
                    imageLoader?.loadImage(product!!.image!!.url, object : com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                        override fun onLoadingComplete(imageUri: String, view: View?, bitmap: Bitmap) {
                            // While the fragment is stopped, the views are not resized and only
                            // the spinner is hidden.
                            if (stopped) {
                                loading.hideView()
                            } else {
                                // Scale the image to the screen width, keeping its aspect ratio
                                val deviceWidth = screenWidth
                                // Integer arithmetic truncates. A 1080 px wide screen and an
                                // 800x600 bitmap give 1080 * 600 / 800 = 810 px.
                                val imageHeight = bitmap.height
                                val imageWidth = bitmap.width
                                val adjustedHeight = deviceWidth * imageHeight / imageWidth
                                layoutParams.width = deviceWidth
                                layoutParams.height = adjustedHeight
                                image.layoutParams = layoutParams
                                image.setImageBitmap(bitmap)
                                loading.hideView()
                            }
                        }
                    })

                }


                renderModifiers()
                // The add button and the general add button both call addToCart; the remove button
                // calls removeFromCart.
                updateCartButtons(product!!.objectId)
                addToCartButton!!.setOnClickListener {
                    addToCart()
                }
                removeFromCartButton!!.setOnClickListener {
                    removeFromCart()
                }
                addToCartGeneralButton!!.setOnClickListener {
                    addToCart()
                }
            }
        }

    fun updateCartButtons(productId: String?) {
        // Counts how many cart entries belong to this product id. When the count is zero, the
        // label is then overwritten with the "add" text.
        quantityCart.text = Cart.countProduct(productId).toString()
        if (Cart.countProduct(productId) == 0) {
            removeFromCartButton!!.hideView()
            addToCartButton!!.hideView()
            quantityCart!!.text = resources.getString(R.string.add)
            // With nothing in the cart, only the general add button is shown and clickable.
            // Otherwise the plus and minus pair replaces it.
            addToCartGeneralButton.showView()
            addToCartGeneralButton!!.isClickable = true
        } else {
            addToCartGeneralButton.hideView()
            addToCartGeneralButton!!.isClickable = false
            removeFromCartButton!!.showView()
            addToCartButton!!.showView()
        }
    }

    fun renderModifiers() {
        // A bind of a new view (the retained fragment after a rotation) starts as the first one:
        // callbacks ignored and only the default items selected.
        suppressCallbacks = true
        // These flags decide below whether the net price line is shown.
        var hasModifiers = false
        if (product?.modifiers != null) {
            modifiers = product?.modifiers
            if (modifiers != null && modifiers!!.size > 0) {
                hasModifiers = true
                // Clears old selections before the group views are built. applyToOrderItem then
                // writes the resulting selections into the new OrderItem.
                modifiers!!.clearAllSelections()
                modifiers!!.addModifierGroupViews(context, modifierContainer, activity, this@ProductDetailFragment, null)
                modifiers!!.applyToOrderItem(orderItem!!)
            }
        }

        var hasGroupModifiers = false
        if (product!!.modifiersGroups != null) {
            val groups = product!!.modifiersGroups
            if (groups != null && groups.isNotEmpty()) {
                hasGroupModifiers = true
                // The group item views are added to groupModifierContainer in list order.
                // bindGroupModifierItem relies on that order to find a group's view by its index.
                groups.addModifierGroupItemViews(context, groupModifierContainer, this)
            }
        }


        // The flag is true until here, so item callbacks fired while the modifier views are built
        // and applied are ignored. It is cleared only after that, and the first price is then taken
        // from the prepared order item.
        suppressCallbacks = false
        updatePrice(orderItem!!.price.formatPrice())

        // The base product price is shown as the net price only when the product has modifiers or
        // groups and that price is non-zero.
        if (hasModifiers || hasGroupModifiers) {
            val price = product!!.calculatePrice()
            if (price != 0) {
                netPrice!!.showView()
                netPrice!!.text = resources.getString(R.string.net_price, price.formatPrice())
            }
        }
    }

    private fun refreshCart() {
        Cart.containsItem(orderItem!!)
    }

    fun addToCart() {
        val modifiers = product!!.modifiers
        if (modifiers != null) {
            for (modifier in modifiers) {
                // Blocks the add at the first required modifier with nothing selected, and shows a
                // toast that names it.
                if (modifier.required && modifier.countSelectedItems() == 0) {
                    Toast.makeText(activity, resources.getString(R.string.required_modifier_notification, modifier.name), Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }

        // The added instance stays with the cart. A new OrderItem built from it becomes the
        // current one, so later selections go to that new object.
        Cart.addItem(orderItem!!, true)
        refreshCart()
        this.orderItem = OrderItem(orderItem!!)
        updateCartButtons(product!!.objectId)

    }

    fun removeFromCart() {
        // Removes the current orderItem from the cart, then redraws the buttons from the new
        // count.
        Cart.removeItem(orderItem!!)

        refreshCart()
        updateCartButtons(product!!.objectId)
    }

    override fun onCartChanged(cart: Cart) {
        // Called by Cart for any cart change while the fragment is started, including this
        // fragment's own adds and removes.
        updateCartButtons(product!!.objectId)
        refreshCart()
    }

    override fun onItemAdded(modifier: Modifier, modifierItem: ModifierItem, view: AdditionalItemView, viewGroup: ViewGroup) {
        if (!suppressCallbacks) {
            // Rejects a pick that would exceed the limit, unless the modifier is single-choice.
            // With an effective max of 2 and two items already selected, 3 > 2, so the toggle is
            // unchecked again and a toast is shown.
            if (modifier.countSelectedItems() + 1 > modifier.getEffectiveMaxSelect() && !modifier.selectUnique && modifier.getEffectiveMaxSelect() != 1) {
                view.toggle.isChecked = false
                Toast.makeText(context, getString(R.string.more_than_modifier_max_select, modifier.getEffectiveMaxSelect(), modifier.name, modifier.name), Toast.LENGTH_SHORT).show()
            } else {
                // For a single-choice modifier, the previous pick is cleared first. Its view sits
                // at the index from countLeadingUnchecked plus one, since child n + 1 of viewGroup
                // is treated as item n.
                if ((modifier.selectUnique || modifier.getEffectiveMaxSelect() == 1) && modifier.countSelectedItems() > 0) {
                    val firstSelected = modifier.items!!.countLeadingUnchecked()
                    modifier.items!!.clearSelections()
                    val child = viewGroup
                        .getChildAt(firstSelected + 1) as AdditionalItemView
                    child.toggle.isChecked = false
                }
                modifierItem.selected = true
                // The item's position in modifier.items is what identifies it to the OrderItem,
                // and the price label is refreshed from the recomputed total.
                orderItem?.addModifier(modifier, modifier.items!!.indexOf(modifierItem))
                updatePrice(orderItem!!.price.formatPrice())
            }
        }
    }

    override fun onItemRemoved(modifier: Modifier, modifierItem: ModifierItem, view: AdditionalItemView, viewGroup: ViewGroup) {
        if (!suppressCallbacks) {
            // Unchecking the only selected item of a required modifier is undone. The flag is
            // raised around the re-check so the toggle's own callback is ignored.
            if (modifier.required && modifier.countSelectedItems() == 1) {
                // A required modifier keeps its last selected item checked
                suppressCallbacks = true
                val index = modifier.items!!.countLeadingUnchecked() + 1
                val child = viewGroup.getChildAt(index) as AdditionalItemView
                child.toggle.isChecked = true
                suppressCallbacks = false
            } else {
                // Otherwise the item is deselected and removed from the OrderItem by its index,
                // and the price label is refreshed.
                modifierItem.selected = false
                orderItem?.removeModifier(modifier, modifier.items!!.indexOf(modifierItem))
                updatePrice(orderItem!!.price.formatPrice())
            }
        }
    }

    override fun onModifierGroupAdded(modifierGroup: ModifierGroup, orderItemModifiers: ArrayList<OrderItemModifier>) {
        // create an OrderItemModifierGroup and add it to the OrderItem
        val orderItemModifierGroup = OrderItemModifierGroup(modifierGroup,
            orderItemModifiers)
        // Wraps the items chosen in the dialog with their group, adds the result to the OrderItem,
        // then shows the selected state and the new price.
        orderItem?.addModifierGroup(orderItemModifierGroup)

        bindGroupModifierItem(orderItemModifierGroup)
        updatePrice(orderItem!!.price.formatPrice())
    }

    /**
     * Shows the selection dialog for the group modifier.
     */
    override fun onSelect(modifierGroup: ModifierGroup, orderItemModifierGroup: OrderItemModifierGroup?) {
        showModifierGroupDialog(modifierGroup, orderItemModifierGroup)
    }

    override fun onModifierGroupEdited(orderItemModifierGroup: OrderItemModifierGroup) {
        // The edited group is already in the OrderItem, so only its price is recalculated before
        // the view and the label are refreshed.
        orderItem?.recalculatePrice()
        bindGroupModifierItem(orderItemModifierGroup)
        updatePrice(orderItem!!.price.formatPrice())
    }

    /**
     * Marks the GroupModifierItemView of the given group as selected and lets the user remove it.
     */
    fun bindGroupModifierItem(orderItemModifierGroup: OrderItemModifierGroup) {
        // Finds the view by the group's position in product.modifiersGroups. This relies on the
        // container children being in that same order.
        val groupModifierItem = groupModifierContainer
            .getChildAt(product!!.modifiersGroups!!.indexOf(orderItemModifierGroup.group)) as GroupModifierItemView
        groupModifierItem.icon_edit.hideView()
        groupModifierItem.icon_remove.showView()
        context.tintDrawable(groupModifierItem.icon_remove.drawable, R.color.group_modifier_selected_icon_color)
        groupModifierItem.text.setTextColor(ContextCompat.getColor(context, R.color.group_modifier_selected_text_color))
        groupModifierItem.setBackgroundResource(R.color.group_modifier_selected_color)

        // The selected label shows the group price plus the chosen items' prices. The price is
        // left out when the sum is not positive.
        val itemsPrice = orderItemModifierGroup.group.getPriceValue() + orderItemModifierGroup.items.sumPrices()
        if (itemsPrice > 0) {
            groupModifierItem.bind(orderItemModifierGroup.group.name, itemsPrice.formatPrice())
        } else {
            groupModifierItem.bind(orderItemModifierGroup.group.name)
        }

        groupModifierItem.icon_remove.isClickable = true
        // Removing the group takes it out of the OrderItem, restores the unselected look, and
        // shows the group's total price through getTotalPrice instead of the selected sum.
        groupModifierItem.icon_remove.setOnClickListener {
            orderItem?.removeModifierGroup(orderItemModifierGroup)
            updatePrice(orderItem!!.price.formatPrice())
            groupModifierItem.mOrderItemModifierGroup = null
            groupModifierItem.icon_edit.showView()
            groupModifierItem.icon_remove.hideView()

            groupModifierItem.text.setTextColor(ContextCompat.getColor(context,
                R.color.group_modifier_unselected_text_color))
            context.tintDrawable(groupModifierItem.icon_edit.drawable,
                R.color.group_modifier_unselected_icon_color)
            groupModifierItem.setBackgroundResource(R.color.group_modifier_unselected_color)

            val itemPrice = orderItemModifierGroup.group.getTotalPrice()
            if (itemPrice > 0) {
                groupModifierItem.bind(orderItemModifierGroup.group.name, itemPrice.formatPrice())
            } else {
                groupModifierItem.bind(orderItemModifierGroup.group.name)
            }
        }

        // The view keeps the bound group until its remove icon clears it.
        groupModifierItem.mOrderItemModifierGroup = orderItemModifierGroup
    }

    fun showModifierGroupDialog(modifierGroup: ModifierGroup, orderItemModifierGroup: OrderItemModifierGroup?) {
        val fragment = ModifierGroupFragment()
        val args = Bundle()
        // Passes the current order price to the dialog fragment under its price key.
        args.putInt(ModifierGroupFragment.getPriceKey(), orderItem!!.price)
        fragment.setArguments(args)
        // A null orderItemModifierGroup means a new selection; otherwise an existing one is being
        // edited. The callbacks come back to this fragment through the listener.
        fragment.setModifierGroup(modifierGroup)
        fragment.setProduct(product)
        fragment.setOrderItemModifierGroup(orderItemModifierGroup)
        fragment.setListener(this@ProductDetailFragment)
        (activity as AppCompatActivity).addFragmentToBackStack(fragment, R.id.root_container)
    }
}
