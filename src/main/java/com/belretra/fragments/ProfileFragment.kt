package com.belretra.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.belretra.BelretraApp
import com.belretra.activity.CreditCardActivity
import com.belretra.activity.MainActivity
import com.belretra.activity.MarketPlaceActivity
import com.belretra.activity.logOut
import com.belretra.analytics.Analytics
import com.belretra.model.parse.Consumer
import com.belretra.view.RegisterView
import com.belretra.view.hideView
import com.belretra.view.showView
import com.inoutdelivery.superpet.R
import com.parse.ParseUser

class ProfileFragment : Fragment() {

    var rootView: View? = null
        private set
    var consumer: Consumer? = null

    /**
     * These lookups dereference rootView, so they must not be touched before onViewCreated assigns
     * it. Each view is cached on first access.
     */
    val loading: View by lazy { rootView!!.findViewById<View>(R.id.loading) }
    val registerView: RegisterView by lazy {rootView!!.findViewById<RegisterView>(R.id.registerView)}
    val saveBtn: Button by lazy {rootView!!.findViewById<Button>(R.id.saveBtn)}
    val toolbar: Toolbar by lazy {rootView!!.findViewById<Toolbar>(R.id.toolbar)}

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Analytics.trackEvent(Analytics.EventNames.profileScreen)
        rootView = view
        registerView.fillFields()
        registerView.showProfileFields()
        registerView.hideExtraFields()
        registerView.continueButton.hideView()
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back)
        toolbar.setNavigationOnClickListener {
            activity!!.onBackPressed()
        }
        toolbar.setTitle(R.string.my_account)
        toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text_color))
        toolbar.inflateMenu(R.menu.profile_menu)
        // When a business is set, payOnLine must be non-null. If it is false, the cards entry is
        // hidden.
        val customer = BelretraApp.app?.business
        if(BelretraApp.app?.business!=null) {
            if (customer!!.payOnLine!! == false) {
                toolbar.menu.findItem(R.id.credit_card).isVisible = false
            }
        }
        toolbar.setOnMenuItemClickListener { item ->
            when (item!!.itemId) {
                R.id.credit_card -> {
                    val i = Intent(activity, CreditCardActivity::class.java)
                    i.putExtra("checkout",false)
                    startActivity(i)
                }
                R.id.logout -> {
                    // Leaves the screen first and then logs out, using the same activity
                    // reference.
                    activity!!.onBackPressed()
                    activity.logOut()
                }
            }
            true
        }

        // On success, the loaded values overwrite what fillFields put in the form. A null consumer
        // closes the screen. An answer that arrives after the user left the screen is dropped.
        BelretraApp.app?.fetchUserData {
            if (activity == null) return@fetchUserData
            loading.visibility = View.GONE
            if (it != null) {
                consumer = it
                registerView.name.setText(it.name)
                registerView.phone.setText(it.phone)
                registerView.email.setText(it.email)
            } else {
                activity!!.onBackPressed()
            }
        }

        saveBtn.setOnClickListener {
            // Disabled to block repeated saves. It is re-enabled on a validation failure, while
            // the consumer is not loaded yet, or when the save callback returns.
            saveBtn.isEnabled = false
            if (registerView.validateForm() && consumer != null) {
                loading.showView()
                consumer?.name = registerView.name.text.toString().trim()
                consumer?.phone = registerView.phone.text.toString().trim()
                consumer?.email = registerView.email.text.toString().trim()
                consumer?.saveInBackground { e ->
                    saveBtn.isEnabled = true
                    loading.hideView()
                    if (e != null) {
                        activity?.let { Toast.makeText(it, e.message, Toast.LENGTH_SHORT).show() }
                    } else {
                        // Only a saved consumer renames the account: the username comes from the
                        // email via usernameFor, so changing the email changes the username.
                        // saveEventually keeps the change pending until it can be sent.
                        val currentUser = ParseUser.getCurrentUser()
                        currentUser.username = BelretraApp.app!!.usernameFor(consumer!!.email)
                        currentUser.saveEventually()
                        // Refreshes the host's account display before going back, so it shows the
                        // saved values.
                        if (activity is MainActivity) {
                            (activity as MainActivity).loadAccount()
                        } else if (activity is MarketPlaceActivity) {
                            (activity as MarketPlaceActivity).refreshAccount()
                        }
                        activity?.onBackPressed()
                    }
                }
            } else {
                saveBtn.isEnabled = true
            }
        }
    }



}
