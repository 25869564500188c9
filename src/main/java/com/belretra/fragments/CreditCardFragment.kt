/*
 * A form where the user enters a credit card and saves it to their account. Views are looked up
 * lazily from rootView, so nothing may touch them before onViewCreated stores the inflated view.
 * onViewCreated sets up the toolbar, input masks and save button, then starts live card-brand
 * detection and resets the step and checkoutPending flags on CreditCardActivity. Saving checks the
 * fields locally, sends a CreditCardData through CloudApi.addCreditCard and, on success, puts the
 * card in Cart and flags checkoutPending before going back.
 */
package com.belretra.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.belretra.MaskUtils
import com.belretra.activity.CreditCardActivity
import com.belretra.analytics.CloudApi
import com.belretra.cart.Cart
import com.belretra.cart.CreditCardData
import com.belretra.view.focusAndShowKeyboard
import com.belretra.view.hideView
import com.belretra.view.showView
import com.jakewharton.rxbinding.widget.RxTextView
import com.inoutdelivery.superpet.R

/**
 * Fragment para ingresar los datos de la tarjeta de crédito.
 */
class CreditCardFragment : Fragment() {

    /**
     * Each lookup runs once, on first read, and is cached afterwards; for the non-null types the
     * cast fails if rootView is still null.
     */
    val loading: View? by lazy { rootView?.findViewById(R.id.loading) as View? }
    val toolbar: Toolbar by lazy { rootView?.findViewById(R.id.toolbar) as Toolbar }
    val cardIcon: ImageView by lazy { rootView?.findViewById(R.id.icon_credit_card) as ImageView }
    val cardNumberText: EditText by lazy { rootView?.findViewById(R.id.card_number) as EditText }
    val cardExpirationText: EditText by lazy { rootView?.findViewById(R.id.expiration) as EditText }
    val cardVerificationText: EditText by lazy { rootView?.findViewById(R.id.cvv) as EditText }
    val cardNameText: EditText by lazy { rootView?.findViewById(R.id.name) as EditText }
    val buttonSave: Button by lazy { rootView?.findViewById(R.id.save) as Button }
    /**
     * Set when a save starts and cleared on every validation failure and when the server answers,
     * so taps made while a request is running are ignored.
     */
    var saving = false

    var rootView: View? = null
        private set

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_credit_card, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        setupToolbar()
        bindCardTypeDetection()
        // These statics are reset every time the form is shown; submitCard sets checkoutPending to
        // true only after a card is saved.
        CreditCardActivity.step = 1
        CreditCardActivity.checkoutPending = false
    }

    /**
     * Each text change re-picks the icon from the leading digits: "4" gives visa, 51 to 55 give
     * mastercard (for example "52"), "34" or "37" give amex, and "38" or "39" give diners. Any
     * other prefix, or an empty field, shows the generic card icon.
     */
    fun bindCardTypeDetection() {
        RxTextView.textChanges(cardNumberText)
                .subscribe {
                    val text = cardNumberText.
                            text
                    if (cardNumberText.length() > 0) {
                        var cardDetected = false
                        if (text.startsWith("4")) {
                            cardIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.visa))
                            cardDetected = true
                        }
                        // The two-digit brand checks only run once a third character exists, so
                        // "5" or "37" alone still shows the generic icon.
                        if (cardNumberText.length() > 2) {
                            val firstTwoDigits = Integer.parseInt(text.subSequence(0, 2).toString())
                            if (firstTwoDigits in 51..55) {
                                cardIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.mastercard))
                                cardDetected = true
                            }
                            if (text.startsWith("34") || text.startsWith("37")) {
                                cardIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.amex))
                                cardDetected = true
                            }
                            if (text.startsWith("38") || text.startsWith("39")) {
                                cardIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.diners))
                                cardDetected = true
                            }
                        }
                        if (!cardDetected) {
                            cardIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.credit))
                        }
                    } else {
                        cardIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.credit))
                    }

                    if (text.length > 2) {
                    }

                }
    }

    override fun onStart() {
        super.onStart()
    }

    fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { activity.onBackPressed() }
        toolbar.setTitle(R.string.my_credit_cards)
        toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text_color))

        // The masks shape the input so that submitCard can rely on its format: dashes every four
        // digits and an expiration of MM/YYYY.
        MaskUtils.applyMask("####-####-####-####", cardNumberText)
        MaskUtils.applyMask("##/####", cardExpirationText)
        MaskUtils.applyMask("####", cardVerificationText)
        focusAndShowKeyboard(cardNumberText)
        buttonSave.setOnClickListener {
            if (!saving) {
                saving = true
                submitCard()
            }
        }
    }

    fun submitCard() {
        // With the ##/#### mask, a full date such as "08/2027" splits into the month "08" and the
        // year "2027".
        val date = cardExpirationText.text.toString().split("/")
        // Strips the mask's dashes, so "4111-1111-1111-1111" becomes sixteen digits.
        val cardNumber = cardNumberText.text.toString().replace("-", "")
        // A length under 7 means the MM/YYYY date is incomplete; only these checks guarantee that
        // date has both parts before it is indexed below.
        if (cardNumberText.length() == 0 || cardNameText.length() == 0 || cardExpirationText.length() < 7 || cardVerificationText.length() == 0) {
            Toast.makeText(context, R.string.all_fields_mandatory, Toast.LENGTH_SHORT).show()
            saving = false
            return
        }

        // Only the month range is checked here, so "13/2030" is rejected while the year is
        // accepted as typed.
        if (date[0].toInt() > 12 || date[0].toInt() < 1) {
            Toast.makeText(context, "La fecha de expiración es incorrecta", Toast.LENGTH_SHORT).show()
            saving = false
            return
        }

        val name = cardNameText.text.toString()
        val cvv = cardVerificationText.text.toString()
        val expirationMonth = date[0]
        val expirationYear = date[1]
        val creditCardData = CreditCardData(cardNumber, name, cvv, expirationMonth, expirationYear)
        loading.showView()
        CloudApi.addCreditCard(creditCardData, { card, error ->
            saving = false
            // An answer that arrives after the user left the form is dropped.
            if (activity == null) return@addCreditCard
            // A save counts only when there is no error and a card came back; any other answer
            // shows the error dialog.
            if (error == null && card != null) {
                Cart.creditCard = card
                CreditCardActivity.checkoutPending = true
                activity.onBackPressed()
            } else {
                Log.e("error_save_Card", error.toString())
                showCardError()
            }
            // Runs after either branch, so the spinner is hidden on success and on failure alike.
            loading.hideView()
        })
    }

    private fun showCardError() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.credit_card_error_title)
        builder.setMessage(R.string.credit_card_error_message)
        builder.show()
    }
}
