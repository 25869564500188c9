/*
 * Shows the current user's saved credit cards and lets one be picked as the default payment card.
 * Once the view exists, the lazy view lookups resolve against the stored root view and
 * setupToolbar starts a cloud request for the cards. Its callback fills the list, copies the
 * default-flagged card into Cart.creditCard and wires item taps. A tap on a non-default card makes
 * it the only default, saving each changed card in the background, then sets
 * PaymentMethodsActivity.skipLoad and goes back. The add button swaps in one reused
 * CreditCardFragment.
 */
package com.belretra.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.belretra.activity.CreditCardActivity
import com.belretra.activity.PaymentMethodsActivity
import com.belretra.activity.replaceFragment
import com.belretra.adapter.CreditCardAdapter
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.cart.ServiceException
import com.belretra.model.parse.CreditCard
import com.belretra.view.hideView
import com.belretra.view.showView
import com.inoutdelivery.superpet.R
import com.parse.ParseUser

class CreditCardListFragment : Fragment() {


    /**
     * Assigned in onViewCreated; every lazy view below reads it on first access, so touching them
     * earlier caches null or throws on the non-null casts.
     */
    private var rootView: View? = null

    fun getRootView(): View? {
        return rootView
    }

    val loading: View? by lazy {
        getRootView()?.findViewById<View>(R.id.loading)
    }

    val toolbar: Toolbar by lazy {
        getRootView()?.findViewById<View>(R.id.toolbar) as Toolbar
    }

    val creditCardContainer: ListView by lazy {
        getRootView()?.findViewById<View>(R.id.credit_card_container) as ListView
    }

    val addCreditCardButton: View? by lazy {
        getRootView()?.findViewById<View>(R.id.add_credit_card)
    }

    val noFoundCard: View? by lazy {
        getRootView()?.findViewById<View>(R.id.not_found)
    }

    /**
     * Built once per list fragment, so every tap on the add button hands over this same instance.
     */
    val creditCardFragment: CreditCardFragment by lazy {
        CreditCardFragment()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_credit_card_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run before addCreditCardButton or setupToolbar touches any lazy view.
        rootView = view
        CreditCardActivity.step = 0
        addCreditCardButton?.setOnClickListener {
            (activity as AppCompatActivity).replaceFragment(creditCardFragment, R.id.root_container)
        }
        setupToolbar()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    fun setupToolbar() {

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { activity.onBackPressed() }
        toolbar.setTitle(R.string.my_credit_cards)
        toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text_color))

        // The indicator stays up until the callback runs, which hides it on both success and
        // error.
        loading?.showView()

        CloudApi.getUserCards(ParseUser.getCurrentUser(),
            { results: MutableList<CreditCard>?, e: ServiceException? ->
                loading?.hideView()
                // An error or null result takes the else branch: the not-found view is shown as
                // for an empty list, but the list adapter is not replaced.
                if (e == null && results != null) {
                    if (results.size > 0) {
                        noFoundCard.hideView()
                    } else {
                        noFoundCard.showView()
                    }

                    creditCardContainer.adapter = CreditCardAdapter(activity, results)

                    // Each card flagged default is set as Cart.creditCard in list order, so when
                    // several are flagged the last one is kept.
                    for (creditCard in results) {
                        if (creditCard.default) {
                            Cart.creditCard = creditCard
                        }
                    }

                    //On Click item
                    creditCardContainer.setOnItemClickListener { _, _, position, _ ->
                        var selected = results[position]
                        // Tapping the card that is already default saves nothing and only goes
                        // back. Otherwise, with three cards and a tap at position 1, card 1 is
                        // flagged and saved, then cards 0 and 2 are cleared and saved, so three
                        // background saves run.
                        if (!selected.default) {
                            selected.default = true
                            selected.saveInBackground()
                            Cart.creditCard = results[position]
                            for (index in 0..results.size - 1) {
                                if (index != position) {
                                    var notSelected = results[index]
                                    notSelected.default = false
                                    notSelected.saveInBackground()
                                }
                            }
                        }
                        // This is set on both paths, before leaving the screen.
                        PaymentMethodsActivity.skipLoad = true
                        activity.onBackPressed()
                    }
                } else {
                    noFoundCard.showView()
                }
            })
    }

}
