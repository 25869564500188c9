/*
 * Drives the account screens under Robolectric. Each test builds LoginActivity or
 * MarketPlaceActivity, types into fields and clicks, then waits with idleUntil for the
 * asynchronous outcome. It then checks activity results, toasts, dialogs, the shared current
 * ParseUser and BelretraApp.currentUserData, and blocking Parse queries. Every e-mail and Facebook
 * id embeds a millisecond stamp, so accounts made by one test are distinct from those of other
 * runs. Facebook sign-in is simulated in two halves: the FacebookGraph shadow answers the profile
 * request with JSON the test stores beforehand, and signInWithFacebook hands back a sign-in result
 * built by reflection.
 */
package com.belretra

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belretra.activity.LoginActivity
import com.belretra.activity.MarketPlaceActivity
import com.belretra.fragments.ProfileFragment
import com.belretra.model.parse.Consumer
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import com.inoutdelivery.superpet.R
import com.parse.ParseFacebookUtils
import com.parse.ParseQuery
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.util.Date

/** E-mail sign-up and log-in, password recovery, Facebook log-in with merge, profile edit and log-out. */
class AccountTest : AppTest() {
    /**
     * Taken once per test instance; JUnit makes a new instance for each test method, so each test
     * gets its own stamp.
     */
    private val stamp = System.currentTimeMillis()

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views exist before fill and tap look them up.
     */
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Each pair is a view id and the text to type; an id with no view in the current layout makes
     * setText throw.
     */
    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

    private fun Activity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Idling the main looper runs whatever the click posted, such as a form switch, before the
        // next step looks up views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens the e-mail form, fills all six sign-up fields with fixed values plus the given e-mail
     * and confirmation, and presses continue; the returned activity may still be waiting on the
     * backend.
     */
    private fun signUp(email: String, confirmation: String) = login().apply {
        tap(R.id.enter_with_email)
        fill(R.id.name to "Ana", R.id.last_name to "Prueba", R.id.phone to "3005550000", R.id.email to email,
                R.id.password to "secreto1", R.id.password_confirmation to confirmation)
        tap(R.id.continue_btn)
    }

    @Test
    fun signUpLogOutAndLogInAgain() {
        val email = "ana$stamp@prueba.local"
        val signUp = signUp(email, "secreto1")
        // A successful sign-up finishes the login activity with RESULT_OK and caches the new user.
        idleUntil("the sign-up") { signUp.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).resultCode)
        assertEquals(email, BelretraApp.currentUserData!!.email)

        // Both the Parse session and the app's cached user are cleared, so the next log-in starts
        // from no user.
        ParseUser.logOut()
        app.clearUserData()
        val logIn = login()
        logIn.tap(R.id.enter_with_email)
        // Switches the form from sign-up to log-in.
        logIn.tap(R.id.already_registered_btn)
        logIn.fill(R.id.email to email, R.id.password to "otra-clave")
        logIn.tap(R.id.login_email_btn)
        // A wrong password must keep the screen open and show the log-in error toast.
        idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() == logIn.getString(R.string.login_error) }
        assertFalse(logIn.isFinishing)

        // Only the password changes; the e-mail typed before stays in its field.
        logIn.fill(R.id.password to "secreto1")
        logIn.tap(R.id.login_email_btn)
        idleUntil("the log-in") { logIn.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(logIn).resultCode)
        val consumer = BelretraApp.currentUserData!!
        // The name is expected as first and last name joined by one space, and the consumer must
        // point at the current Parse user.
        assertEquals(listOf(email, "Ana Prueba", "3005550000", ParseUser.getCurrentUser().objectId),
                listOf(consumer.email, consumer.name, consumer.phone, consumer.user.objectId))
    }

    @Test
    fun differingPasswordsShowTheErrorAndCreateNothing() {
        val email = "beto$stamp@prueba.local"
        val form = signUp(email, "secreto2")

        // The mismatch error sits on the confirmation label; no session and no user with that user
        // name may exist afterwards.
        assertEquals(form.getString(R.string.password_validation_match), form.registerView.passwordConfirmationLabel.error)
        assertFalse(form.isFinishing)
        assertNull(ParseUser.getCurrentUser())
        assertEquals(0, ParseUser.getQuery().whereEqualTo("username", app.usernameFor(email)).count())
    }

    @Test
    fun forgottenPasswordShowsTheBackendsAnswer() {
        val form = login()
        form.tap(R.id.enter_with_email)
        form.tap(R.id.already_registered_btn)
        // Opens the recovery dialog, found below by its fragment tag.
        form.tap(R.id.forgot_password)
        val dialog = form.supportFragmentManager.findFragmentByTag("RecoverPasswordDialogFragment") as DialogFragment
        val email = dialog.view!!.findViewById<EditText>(R.id.email)

        // A value with no at sign is refused, and the toast echoes it while the dialog stays open.
        email.setText("demo.superpet.local")
        dialog.view!!.findViewById<View>(R.id.accept).performClick()
        idleUntil("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No hay ninguna cuenta con el correo demo.superpet.local", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isAdded)

        // Cleared so the next wait sees only the second toast; without it idleUntil would return
        // at once on the first one.
        ShadowToast.reset()
        email.setText("demo@superpet.local")
        dialog.view!!.findViewById<View>(R.id.accept).performClick()
        idleUntil("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Te enviamos a demo@superpet.local las instrucciones para restablecer tu contraseña",
                ShadowToast.getTextOfLatestToast())
    }

    /** Facebook's Graph API is not here: its /me answer is the one the test hands in, as Facebook would send it. */
    @Implements(GraphRequest::class)
    class FacebookGraph {
        /**
         * The GraphRequest whose executeAsync was called, injected by Robolectric.
         */
        @RealObject lateinit var request: GraphRequest

        @Implementation
        fun executeAsync(): GraphRequestAsyncTask? {
            // GraphResponse's constructor is not public, so it is opened by reflection and given
            // the stored JSON as both raw text and parsed body, with no connection.
            val response = GraphResponse::class.java.getDeclaredConstructor(GraphRequest::class.java,
                    HttpURLConnection::class.java, String::class.java, JSONObject::class.java)
                    .apply { isAccessible = true }.newInstance(request, null, me.toString(), me)
            // Posted rather than called, so the callback runs only when the test next idles the
            // main looper, as a network answer would.
            Handler(Looper.getMainLooper()).post { request.callback?.onCompleted(response) }
            return null
        }

        /**
         * Shared by all tests through the companion; each Facebook test sets it before signing in.
         */
        companion object { var me = JSONObject() }
    }

    /** The Facebook sign-in of user "fb$stamp" on [form], as the Facebook app hands it back. */
    private fun signInWithFacebook(form: LoginActivity) {
        idleUntil("Parse's Facebook utils") {
            // Reads the private static initialization flag by reflection and waits until it is
            // true before pressing the button.
            ParseFacebookUtils::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.getBoolean(null)
        }
        form.tap(R.id.facebook_login_btn)

        // What the Facebook app hands back: a sign-in result carrying the access token of the user it signed in.
        val started = shadowOf(form).nextStartedActivityForResult
        // The request the login screen sent, taken from the started intent so the result answers
        // that same request.
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // One hour (3,600,000 ms) ahead; used for both the token expiry and the data-access
        // expiry.
        val expires = Date(System.currentTimeMillis() + 3600000)
        // AccessToken's constructor: these 8 values, plus the data-access expiry from SDK 4.38 on
        val values = arrayOf("token$stamp", FacebookSdk.getApplicationId(), "fb$stamp", listOf("email"), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, expires, Date(), expires)
        // Takes the first public constructor with 8 or 9 parameters.
        val make = AccessToken::class.java.constructors.first { it.parameterCount in 8..9 }
        // copyOf cuts the nine values to eight for the shorter constructor, dropping the last
        // expiry, or keeps all nine.
        val token = make.newInstance(*values.copyOf(make.parameterCount)) as AccessToken
        // createTokenResult is private and static, so it is invoked by reflection with a null
        // receiver.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
                .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
                .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        // Delivers the result as if the started sign-in activity had returned RESULT_OK.
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
    }

    @Test
    @Config(shadows = [FacebookGraph::class])
    fun facebookSignInWithARegisteredEmailOffersTheMerge() {
        val email = "fede$stamp@prueba.local"
        newConsumer(email)
        ParseUser.logOut()
        // The profile reports the e-mail of the account just created, which is what triggers the
        // merge offer.
        FacebookGraph.me = JSONObject().put("id", "fb$stamp").put("email", email).put("first_name", "Fede").put("last_name", "Face")
        val form = login()
        signInWithFacebook(form)

        idleUntil("the merge offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog).contains(form.getString(R.string.email_already_registered)))
        // Accepting the merge switches the form to e-mail log-in.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the log-in form") { form.accountMerged }

        form.fill(R.id.email to email, R.id.password to "secreto1")
        form.tap(R.id.login_email_btn)
        idleUntil("the merged log-in") { form.isFinishing }
        // Logging in with the existing password must land on the existing user, now linked to the
        // Facebook identity.
        assertEquals(app.usernameFor(email), ParseUser.getCurrentUser().username)
        assertTrue(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()))
    }

    @Test
    @Config(shadows = [FacebookGraph::class])
    fun facebookProfileWithoutALastNameFillsTheForm() {
        val email = "nico$stamp@prueba.local"
        // No last_name key at all.
        FacebookGraph.me = JSONObject().put("id", "fb$stamp").put("email", email).put("first_name", "Nico")
        val form = login()
        signInWithFacebook(form)
        idleUntil("the filled form") { form.registerView.name.text.toString() == "Nico" }
        // The missing last name becomes an empty field.
        assertEquals(listOf("", email), with(form.registerView) { listOf(lastName.text.toString(), emailText) })
    }

    @Test
    fun profileEditIsSavedAndShownThenLogOut() {
        val email = "eva$stamp@prueba.local"
        newConsumer(email)
        giveLocation(4.63, -74.07)
        val market = Robolectric.buildActivity(MarketPlaceActivity::class.java).setup().get()
        val accountName = market.findViewById<TextView>(R.id.accountName)
        // each of the screen's account requests answers with its own copy of the consumer: the profile edits the last
        idleUntil("the account entry") { accountName.text == "Eva Cuenta" && answered() }

        market.tap(R.id.myAccount)
        // The profile screen is shown as a fragment in root_container.
        var profile = market.supportFragmentManager.findFragmentById(R.id.root_container) as ProfileFragment
        idleUntil("the profile") { profile.consumer != null }
        assertEquals(listOf("Eva Cuenta", "3005551111", email), with(profile.registerView) { listOf(name.text.toString(), phoneText, emailText) })
        profile.registerView.name.setText("Eva Editada")
        profile.registerView.phone.setText("3009998888")
        val newEmail = "eva.nueva$stamp@prueba.local"
        profile.registerView.email.setText(newEmail)
        profile.saveBtn.performClick()
        // The market screen's account name follows the saved profile.
        idleUntil("the saved profile") { accountName.text == "Eva Editada" }
        // first is a blocking query that finds the consumer by its new e-mail.
        val saved = ParseQuery.getQuery(Consumer::class.java).whereEqualTo("email", newEmail).first
        assertEquals(listOf("Eva Editada", "3009998888"), listOf(saved.name, saved.phone))
        // the account's user name follows the e-mail, saved eventually
        idleUntil("the renamed account") { ParseUser.getQuery().whereEqualTo("username", app.usernameFor(newEmail)).count() == 1 }

        market.tap(R.id.myAccount)
        // Looked up again after reopening, so the menu used below belongs to the shown fragment.
        profile = market.supportFragmentManager.findFragmentById(R.id.root_container) as ProfileFragment
        profile.toolbar.menu.performIdentifierAction(R.id.logout, 0)
        idleUntil("the log-out") { market.isFinishing }
        // Log-out clears both the Parse session and the cached user.
        assertNull(ParseUser.getCurrentUser())
        assertNull(BelretraApp.currentUserData)
        follow(market, MarketPlaceActivity::class.java)
        // logIn throws if the credentials fail, so this checks that the account now answers to the
        // new e-mail's user name with the old password.
        ParseUser.logIn(app.usernameFor(newEmail), "secreto1")
    }
}
