/*
 * Builds a sign-up, log-in and profile form as one vertical layout that inflates its fields once
 * and then switches between modes by showing and hiding views. The show and hide methods decide
 * which fields are visible, and validateForm reads the same visibility to choose which rules
 * apply, so the mode must be set before validating. Which of the three buttons gets a callback is
 * up to the caller, while the mode-switch buttons and the terms dialog are wired here on
 * inflation. Typing in any field clears that field's error, so a reported error stays until the
 * user edits it.
 */
package com.belretra.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.TextInputLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.belretra.BelretraApp
import com.inoutdelivery.superpet.R
import com.jakewharton.rxbinding.widget.RxTextView
import com.rey.material.widget.CheckBox

class RegisterView : LinearLayout {

    /**
     * Each lookup runs on first access and is cached, so none of these may be read before
     * inflateLayout has attached the children.
     */
    val name: EditText by lazy { findViewById(R.id.name) as EditText }
    val lastName: EditText by lazy { findViewById(R.id.last_name) as EditText }
    val email: EditText by lazy { findViewById(R.id.email) as EditText }
    val phone: EditText by lazy { findViewById(R.id.phone) as EditText }
    val password: EditText by lazy { findViewById(R.id.password) as EditText }
    val passwordConfirmation: EditText by lazy { findViewById(R.id.password_confirmation) as EditText }
    val phoneLabel: TextInputLayout by lazy { findViewById(R.id.phoneLabel) as TextInputLayout }
    val nameLabel: TextInputLayout by lazy { findViewById(R.id.nameLabel) as TextInputLayout }
    val lastNameLabel: TextInputLayout by lazy { findViewById(R.id.lastNameLabel) as TextInputLayout }
    val emailLabel: TextInputLayout by lazy { findViewById(R.id.emailLabel) as TextInputLayout }
    val passwordLabel: TextInputLayout by lazy { findViewById(R.id.passwordLabel) as TextInputLayout }
    val passwordConfirmationLabel: TextInputLayout by lazy { findViewById(R.id.passwordConfirmationLabel) as TextInputLayout }
    val alreadyRegisteredButton: Button by lazy { findViewById(R.id.already_registered_btn) as Button }
    val createAccountButton: Button by lazy { findViewById(R.id.create_account) as Button }
    val loginEmailButton: Button by lazy { findViewById(R.id.login_email_btn) as Button }
    val continueButton: Button by lazy { findViewById(R.id.continue_btn) as Button }
    val acceptTerms: View by lazy { findViewById(R.id.accept_terms) }
    val acceptTermsLink: TextView by lazy { findViewById(R.id.accept_terms_link) as TextView }
    val acceptTermsCheck: CheckBox by lazy { findViewById(R.id.accept_terms_check_box) as CheckBox }
    val recoverPassword: TextView by lazy { findViewById(R.id.forgot_password) as TextView }
    /**
     * Phone is read as typed, while the e-mail is trimmed of surrounding spaces.
     */
    val phoneText: String get() = phone.text.toString()
    val emailText: String get() = email.text.toString().trim()
    /**
     * Joins the two name fields with one space, so "Ana" and "Ruiz" give "Ana Ruiz", and an empty
     * last name leaves a trailing space.
     */
    val nameText: String get() = "${name.text} ${lastName.text}"
    val passwordText: String get() = password.text.toString()

    companion object {
        // Minimum lengths used both for the checks and as the number inserted into the error
        // message.
        private val passwordMinLength = 6
        private val phoneMinLength = 5
        private val nameMinLength = 3
    }


    /**
     * Every constructor inflates the children at once, so they exist before onFinishInflate runs.
     */
    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout()
    }

    fun inflateLayout() {
        // Attaches the inflated children directly to this layout rather than nesting a second
        // root.
        LayoutInflater.from(context).inflate(R.layout.register_view, this, true)
    }

    /**
     * Runs once the view itself has been inflated from XML, when the lazy lookups can resolve, and
     * only then wires listeners and tints icons.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Index 0 is the left drawable of each field.
        tintDrawable(context, name.compoundDrawables[0], R.color.login_text)
        tintDrawable(context, lastName.compoundDrawables[0], R.color.login_text)
        tintDrawable(context, phone.compoundDrawables[0], R.color.login_text)
        tintDrawable(context, email.compoundDrawables[0], R.color.login_text)
        tintDrawable(context, password.compoundDrawables[0], R.color.login_text)
        tintDrawable(context, passwordConfirmation.compoundDrawables[0], R.color.login_text)
        alreadyRegisteredButton.setOnClickListener { showLoginForm() }
        createAccountButton.setOnClickListener { showSignUpForm() }
        val business = BelretraApp.instance!!.business
        // Terms count as present only when non-null and not empty.
        if(business?.terms != null && business.terms != ""){
            acceptTerms.showView()
        }else{
            acceptTerms.hideView()
        }
        // The terms are read when the link is tapped, so the dialog shows them as HTML in a
        // WebView with a close button.
        acceptTermsLink.setOnClickListener {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_terms_and_conditions)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val webView = dialog.findViewById(R.id.webView) as WebView
            webView.loadData(business!!.terms, "text/html; charset=UTF-8", null)
            dialog.findViewById<View>(R.id.button_close).setOnClickListener { dialog.dismiss() }
            dialog.show()
        }

        // Each subscription drops the matching label's error on any change to its field's text.
        RxTextView.textChanges(name).subscribe { nameLabel.error = null }
        RxTextView.textChanges(lastName).subscribe { lastNameLabel.error = null }
        RxTextView.textChanges(email).subscribe { emailLabel.error = null }
        RxTextView.textChanges(phone).subscribe { phoneLabel.error = null }
        RxTextView.textChanges(password).subscribe { passwordLabel.error = null }
        RxTextView.textChanges(passwordConfirmation).subscribe { passwordConfirmationLabel.error = null }
    }

    fun setOnLoginClickListener(callback: () -> Unit) =
            loginEmailButton.setOnClickListener { callback.invoke() }

    fun setOnRecoverPasswordClickListener(callback: () -> Unit) =
            recoverPassword.setOnClickListener { callback.invoke() }

    fun setOnContinueClickListener(callback: () -> Unit) =
            continueButton.setOnClickListener { callback.invoke() }

    /**
     * Phone and password fields are left untouched.
     */
    fun fillFields(name: String, lastName: String, email: String) {
        this.name.setText(name)
        this.email.setText(email)
        this.lastName.setText(lastName)
    }

    /**
     * Fills name, phone and e-mail from the logged-in consumer, when one is known.
     */
    fun fillFields() {
        // Returns without changes when no consumer is known; the last-name field is never filled
        // here.
        val consumer = BelretraApp.currentUserData ?: return
        name.setText(consumer.name)
        phone.setText(consumer.phone)
        email.setText(consumer.email)
    }

    fun showPasswordFields() {
        showViews(passwordLabel, passwordConfirmationLabel)
    }

    /**
     * Hiding the last-name label and terms also makes validateForm skip the last-name and terms
     * checks.
     */
    fun hideExtraFields() {
        hideViews(acceptTerms, lastName, lastNameLabel)
    }

    fun showProfileFields() {
        // Password views are hidden here, so validateForm skips both password rules in this mode.
        showViews(continueButton, email, emailLabel, name, nameLabel, lastName, lastNameLabel, phone, phoneLabel)
        hideViews(loginEmailButton, alreadyRegisteredButton, password, passwordLabel,recoverPassword, passwordConfirmation, passwordConfirmationLabel)
    }

    fun showLoginForm() {
        // When the resource flag is false the recover-password link keeps whatever visibility it
        // already had.
        if (resources.getBoolean(R.bool.recover_password))
            recoverPassword.showView()
        showViews(loginEmailButton, email, emailLabel, password, passwordLabel, createAccountButton)
        // Hiding the terms view means validateForm does not ask for the check box in log-in mode.
        hideViews(name, nameLabel, lastName, lastNameLabel, phone, phoneLabel, passwordConfirmation, passwordConfirmationLabel, continueButton, alreadyRegisteredButton, acceptTerms)
    }

    fun showSignUpForm() {
        showViews(name, nameLabel, lastName, lastNameLabel, phone, phoneLabel,passwordConfirmation,
                passwordConfirmationLabel, alreadyRegisteredButton, continueButton, alreadyRegisteredButton)
        hideViews(loginEmailButton, createAccountButton, recoverPassword)
        // The log-in form hid the terms; sign-up shows them again when the business has terms.
        if (!BelretraApp.instance?.business?.terms.isNullOrEmpty()) acceptTerms.showView()
    }

    /**
     * Stops at the first failing rule in this order, sets only that field's error and returns
     * false, so at most one error appears per call. For example, a two-letter name fails the first
     * rule with a message formatted with 3, and no later field is checked.
     */
    fun validateForm(): Boolean =
            when {
                name.length() < nameMinLength -> {
                    nameLabel.error = context.getString(R.string.minimum_char_validation).format(nameMinLength)
                    false
                }
                // The last name is checked only while its label is visible.
                lastNameLabel.visibility == View.VISIBLE && lastName.length() < nameMinLength -> {
                    lastNameLabel.error = context.getString(R.string.minimum_char_validation).format(nameMinLength)
                    false
                }
                phone.length() < phoneMinLength -> {
                    phoneLabel.error = context.getString(R.string.minimum_char_validation).format(phoneMinLength)
                    false
                }
                // Matches the whole raw e-mail text against the platform pattern.
                !(android.util.Patterns.EMAIL_ADDRESS.matcher(email.text).matches()) -> {
                    emailLabel.error = context.getString(R.string.email_validation_format)
                    false
                }
                // Both password rules depend on the password label being visible, not the password
                // field itself.
                passwordLabel.visibility == View.VISIBLE && (password.length() < passwordMinLength) -> {
                    passwordLabel.error = context.getString(R.string.minimum_char_validation).format(passwordMinLength);
                    false
                }
                // Compared as strings after the length check, so a short password reports length
                // first.
                passwordLabel.visibility == View.VISIBLE && (password.text.toString() != passwordConfirmation.text.toString()) -> {
                    passwordConfirmationLabel.error = context.getString(R.string.password_validation_match)
                    false
                }
                // The check box is required only while the terms view is visible, which follows
                // whether the business has terms.
                acceptTerms.visibility == View.VISIBLE && !acceptTermsCheck.isChecked -> {
                    Toast.makeText(context, "Debes aceptar los t\u00e9rminos y condiciones", Toast.LENGTH_SHORT).show()
                    false
                }
                else -> true
            }
}
