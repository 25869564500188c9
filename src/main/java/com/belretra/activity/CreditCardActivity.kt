/*
 * Hosts the credit card screens in one container, starting with the card list fragment. Back
 * navigation depends on the shared step and checkoutPending flags and the intent's checkout extra.
 */
package com.belretra.activity

import android.os.Bundle
import com.belretra.fragments.CreditCardListFragment
import com.inoutdelivery.superpet.R

class CreditCardActivity : BaseActivity() {
    /**
     * Static state read by onBackPressed; step 0 makes back close the activity.
     */
    companion object {
        var step = 0
        var checkoutPending = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_card)
        replaceFragment(CreditCardListFragment(), R.id.root_container)
    }

    override fun onBackPressed() {
        // A missing extras bundle throws on !!; it is caught so checkout counts as false.
        val checkout = try {
            intent.extras!!.getBoolean("checkout", false)
        } catch (e: Exception) {
            false
        }

        if (CreditCardActivity.step == 0 ) {
            finish()
        } else if(checkout && checkoutPending) {
            PaymentMethodsActivity.skipLoad = true
            finish()
        }
        else
        {
            replaceFragment(CreditCardListFragment(), R.id.root_container)
        }
    }
}
