/*
 * Signs the user in by three routes (Facebook through Parse, email sign-up and email log-in), each
 * ending with setResult(RESULT_OK) and finish on success. A returning Facebook user with stored
 * data finishes at once. Otherwise the Graph profile is fetched, its email is checked against
 * existing accounts, and RegisterView is prefilled. Choosing merge deletes the fresh Facebook user
 * and sets accountMerged, so the next email log-in links the saved access token to that account.
 * The fields userProfile, accessToken and accountMerged carry state between these asynchronous
 * callbacks.
 */
package com.belretra.activity

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.belretra.BelretraApp
import com.belretra.analytics.Analytics
import com.belretra.analytics.Analytics.EventNames
import com.belretra.analytics.Analytics.PropertyNames
import com.belretra.analytics.CloudApi
import com.belretra.fragments.RecoverPasswordDialog
import com.belretra.model.parse.Consumer
import com.belretra.saveUserToInstallation
import com.belretra.view.RegisterView
import com.belretra.view.hideView
import com.belretra.view.hideViews
import com.belretra.view.showView
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.inoutdelivery.superpet.R
import com.parse.LogInCallback
import com.parse.ParseFacebookUtils
import com.parse.ParseUser
import com.parse.SignUpCallback
import org.json.JSONException

class LoginActivity : BaseActivity() {

    /**
     * Each view is found on first access, so none may be read before setContentView runs in
     * onCreate.
     */
    val facebook_login_btn by lazy { findViewById<AppCompatButton>(R.id.facebook_login_btn) }
    val skip_login by lazy { findViewById<TextView>(R.id.skip_login) }
    val email_register by lazy { findViewById<Button>(R.id.enter_with_email) }
    val registerView by lazy { findViewById<RegisterView>(R.id.registerView) }
    val buttons_container by lazy { findViewById<ViewGroup>(R.id.buttons_container) }
    /**
     * CallbackManagerHolder.instance is the lazy initializer, so the manager is created on first
     * access, which happens in onActivityResult.
     */
    val mFacebookCallbackManager by lazy(CallbackManagerHolder.instance)
    val contentActivity by lazy { findViewById<View>(R.id.content_activity) }
    val logo by lazy { findViewById<View>(R.id.logo) }

    /**
     * Set in requestFacebookProfile and used by logInWithEmail to link Facebook to the existing
     * account after a merge.
     */
    var accessToken : AccessToken? = null
        private set
    /**
     * Set only when the merge button's delete succeeds; the next successful email log-in then
     * links Facebook before finishing.
     */
    var accountMerged = false
    private var stopped = false

    /**
     * Filled across the Facebook and sign-up steps and persisted by saveUserProfile.
     */
    var userProfile = Consumer()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        Analytics.trackEvent(EventNames.loginScreen)

        val color = ContextCompat.getColor(this, R.color.facebook_blue)
        facebook_login_btn.supportBackgroundTintList = ColorStateList.valueOf(color)
        facebook_login_btn.setOnClickListener {
            startFacebookLogin()
        }

        // Finishing without setResult leaves the default canceled result for the caller.
        skip_login.setOnClickListener { finish() }
        email_register.setOnClickListener {
            registerView.showSignUpForm()
            showLoginAnimation()
        }
        registerView.setOnLoginClickListener { logInWithEmail() }
        registerView.setOnContinueClickListener { signUpWithEmail() }
        registerView.setOnRecoverPasswordClickListener {
            RecoverPasswordDialog().show(supportFragmentManager, "RecoverPasswordDialogFragment")
        }
    }

    fun startFacebookLogin() {
        loading.showView()
        val permissions = listOf("email")
        // Only the email read permission is requested. A non-null user first shows the profile
        // fields; new users go straight to profile collection, while returning users finish only
        // if fetchUserData yields stored data. A null user ends with a toast of the error message.
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, LogInCallback{ user, ex ->
            if (user != null) {
                registerView.showProfileFields()
                if (user.isNew) {
                    requestFacebookProfile()
                    Analytics.trackEvent(EventNames.register, mapOf(PropertyNames.authProvider to PropertyNames.facebook), true)
                }
                else {
                    loading.showView()
                    // A null result means no stored profile came back, so the user completes the
                    // profile as a new account would.
                    BelretraApp.instance!!.fetchUserData {
                        loading.hideView()
                        if (it != null) {
                            BelretraApp.currentUserData = it
                            user.saveUserToInstallation()
                            Analytics.setConsumerProfile(it)
                            Analytics.trackEvent(EventNames.login, mapOf(PropertyNames.authProvider to PropertyNames.facebook))
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                        else {
                            requestFacebookProfile()
                        }
                    }
                }
            }
            else {
                loading.hideView()
                Toast.makeText(this, ex?.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun requestFacebookProfile() {
        loading.showView()
        val parameters = Bundle()
        // first_name and last_name are read with optString, so a response missing either fills
        // that field with an empty text.
        parameters.putString("fields", "id,name,email,first_name,last_name")

        // Kept in a field because a later merge needs it for linkInBackground in logInWithEmail.
        accessToken = AccessToken.getCurrentAccessToken()

        // Loading is hidden as soon as the response arrives; a null json ends the flow with
        // nothing more shown.
        GraphRequest.newMeRequest(accessToken) { json, _ ->
            loading.hideView()
            try {
                if (json != null) {
                    // Runs either directly when the email is free, as (false, email), or from the
                    // dialog's create-new button, as (true, null). In the second case
                    // userProfile.email keeps its prior value and the form's email is left blank.
                    val continueLogin : (exists : Boolean, email : String?) -> Unit = { exists, email ->
                        val parseUser = ParseUser.getCurrentUser()
                        val firstName = json.optString("first_name")
                        val lastName = json.optString("last_name")
                        val name = firstName.trim()
                        userProfile.name = name
                        if (email != null) {
                            userProfile.email = email
                        }

                        userProfile.user = parseUser

                        // An already registered address leaves the email field empty
                        if (exists)
                            registerView.fillFields(name.trim(), lastName, "")
                        else
                            registerView.fillFields(name.trim(), lastName, email ?: "")

                        showLoginAnimation()
                        parseUser.saveEventually()
                    }

                    // A profile without an email, such as when the permission was declined, yields
                    // empty text here rather than an exception.
                    val email : String = if (json.has("email")) json.getString("email") else ""
                    // A null exists is treated as false and the error argument is ignored, so a
                    // failed check continues as a new registration.
                    CloudApi.checkAccountExists(email) { exists, error ->
                        if (exists ?: false) showEmailAlreadyRegisteredDialog(continueLogin)
                        else continueLogin(false, email)
                    }
                }
            }
            catch (e : JSONException) {
                BelretraApp.instance!!.logException(e)
            }
        }.let {
            it.parameters = parameters
            it.executeAsync()
        }
    }

    /**
     * Merge deletes the current Parse user made by the Facebook login, then shows the log-in form
     * so the user signs into the existing account. A failed delete only shows a toast and leaves
     * the screen as it was. Create new continues with the Facebook user.
     */
    fun showEmailAlreadyRegisteredDialog(continueFacebookLogin: (exists: Boolean, email: String?) -> Unit) {
        AlertDialog.Builder(this).let {
            it.setTitle(R.string.email_already_registered)
            it.setMessage(R.string.email_already_registered_merge)
            it.setPositiveButton(R.string.merge, { dialog, which ->
                ParseUser.getCurrentUser().deleteInBackground({ ex ->
                    if (ex != null) {
                        Toast.makeText(this, ex.message, Toast.LENGTH_SHORT).show()
                        return@deleteInBackground
                    }
                    accountMerged = true
                    showLoginAnimation()
                    registerView.showLoginForm()
                })
            })
            it.setNegativeButton(R.string.create_new, ContinueOnClickListener(continueFacebookLogin))
            it.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // The Parse Facebook login started in startFacebookLogin completes only when the activity
        // result is forwarded here.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)
        mFacebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    fun showLoginAnimation() {
        // It is also reached from Parse and Graph request callbacks, so the work is posted to the
        // UI thread.
        runOnUiThread {
            val slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_to_up_scale_down)
            val enterAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom_scale_up)
            slideUpAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) { }
                override fun onAnimationStart(animation: Animation) { }
                // The entry buttons are hidden and made unclickable only after the exit animation
                // ends, then the form animates in. With show_bg_origin false, the logo is hidden
                // and the login background color is applied.
                override fun onAnimationEnd(animation: Animation) {
                    hideViews(email_register, skip_login, buttons_container, facebook_login_btn)
                    buttons_container.isClickable = false
                    facebook_login_btn.isClickable = false

                    registerView.visibility = View.VISIBLE
                    registerView.startAnimation(enterAnimation)
                    if (!resources.getBoolean(R.bool.show_bg_origin)) {
                        logo.hideView()
                        contentActivity.setBackgroundColor(resources.getColor(R.color.login_bg))
                    }
                }
            })

            buttons_container.startAnimation(slideUpAnimation)
        }
    }

    fun signUpWithEmail() {
        // When validation fails nothing happens, not even the loading indicator.
        if (registerView.validateForm()) {
            loading.showView()
            var user : ParseUser? = ParseUser.getCurrentUser()

            userProfile.phone = registerView.phoneText
            val email : String = registerView.emailText
            userProfile.email = email
            userProfile.name = registerView.nameText

            // A user already linked to Facebook keeps that account: the form data is attached and
            // saved with no password or sign-up. Otherwise a new email account is created, and the
            // profile is saved only after sign-up succeeds.
            if (user != null && ParseFacebookUtils.isLinked(user)) {
                userProfile.user = user
                saveUserProfile()
            }
            else {
                user = ParseUser()
                // The username must be derived with the same usernameFor mapping that
                // logInWithEmail uses, or email login cannot find the account.
                user.username = BelretraApp.instance!!.usernameFor(email)
                user.setPassword(registerView.passwordText)

                userProfile.user = user

                // On failure, loading is hidden and the server message is shown; the profile is
                // not saved.
                user.signUpInBackground(SignUpCallback { ex ->
                    if (ex == null) {
                        Analytics.trackEvent(EventNames.register, mapOf(PropertyNames.authProvider to PropertyNames.email), true)
                        saveUserProfile()
                    }
                    else {
                        loading.hideView()
                        Toast.makeText(this, ex.message, Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
    }

    fun logInWithEmail() {
        loading.showView()
        // The email is trimmed before it is mapped to a username.
        ParseUser.logInInBackground(BelretraApp.instance!!.usernameFor(registerView.emailText.trim()), registerView.passwordText, { user, ex ->
            val onLogInDone: (Exception?) -> Unit = { ex ->
                loading.hideView()
                if (ex != null)
                    Toast.makeText(this@LoginActivity, R.string.login_error, Toast.LENGTH_SHORT).show()
                else {
                    loading.showView()
                    BelretraApp.instance!!.fetchUserData {
                        loading.hideView()
                        user.saveUserToInstallation()
                        if (it != null)
                            Analytics.setConsumerProfile(it)
                        Analytics.trackEvent(EventNames.login, mapOf(PropertyNames.authProvider to PropertyNames.email))
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }

            // After a merge, the Facebook account is linked to the signed-in user
            if (ex == null && accountMerged) {
                // onLogInDone is passed through SaveCallbackAdapter as the link's completion, so
                // finishing waits for the link to end.
                ParseFacebookUtils.linkInBackground(user, accessToken, SaveCallbackAdapter(onLogInDone))
            }
            else {
                onLogInDone(ex)
            }
        })
    }

    fun saveUserProfile() {
        // Loading is hidden on either outcome. Only a successful save publishes userProfile as the
        // current user data and returns RESULT_OK. On failure the activity stays open with a toast
        // so the user can retry.
        userProfile.saveInBackground({ ex ->
            loading.hideView()
            if (ex == null) {
                BelretraApp.currentUserData = userProfile
                userProfile.user.saveUserToInstallation()
                Analytics.identifyConsumer(userProfile)
                Analytics.setConsumerProfile(userProfile)
                setResult(Activity.RESULT_OK)
                finish()
            }
            else Toast.makeText(this, ex.message, Toast.LENGTH_SHORT).show()
        })
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }
}
