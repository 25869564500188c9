/*
 * Lets the user choose the cart's payment method. On each onStart it either closes at once, when
 * the shared skipLoad flag is set, or fetches the methods from CloudApi and binds them to the
 * ListView. A tap stores the row's method in Cart.paymentMethod. Online methods go on to
 * CreditCardActivity with a checkout extra and leave this screen open, while any other method
 * closes it. Toolbar back and device back both just finish.
 */
package com.belretra.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ListView
import android.widget.Toast
import com.belretra.adapter.PaymentMethodAdapter
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.model.parse.PaymentMethodLanguage
import com.belretra.view.hideView
import com.belretra.view.showView
import com.inoutdelivery.superpet.R

class PaymentMethodsActivity : BaseActivity() {

    companion object {
        /**
         * Shared by all instances. While it is true, onStart closes the screen without loading
         * anything.
         */
        var skipLoad: Boolean = false
    }

    val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    val listMethods: ListView by lazy { findViewById<ListView>(R.id.list_methods) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_methods)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.title = resources.getString(R.string.payment_method)
        toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text_color))

        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    override fun onStart() {
        // Runs on every start, so coming back from CreditCardActivity fetches the list again and
        // binds a new adapter.
        loadMethods()
        super.onStart()
    }

    fun loadMethods() {

        if (PaymentMethodsActivity.skipLoad) {
            onBackPressed()
            return
        }

        loading.showView()

        CloudApi.getPaymentMethods { paymentMethods: ArrayList<PaymentMethodLanguage>?, e: Exception? ->

            loading.hideView()
            if (paymentMethods != null) {

                val adapter: PaymentMethodAdapter = PaymentMethodAdapter(this, paymentMethods)
                listMethods.adapter = adapter

                listMethods.setOnItemClickListener { parent, view, position, id ->

                    Cart.paymentMethod = view.getTag() as com.belretra.model.parse.PaymentMethod
                    // The clicked row's tag is cast to PaymentMethod, so any other tag type throws
                    // before this check.
                    if (Cart.paymentMethod!!.isOnlinePayment) {
                        val fIntent = Intent(this, CreditCardActivity::class.java)
                        // This screen is not finished here, so it stays under CreditCardActivity.
                        fIntent.putExtra("checkout",true)
                        startActivity(fIntent)
                    } else {
                        finish()
                    }
                }
            } else if (e != null) {
                // When both the list and the error are null, nothing is shown beyond the hidden
                // spinner.
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }

}
