/*
 * Login screen that signs in with credentials stored in Realm, or shows the sign-up form when none
 * are stored or when LoginController invokes its sign-up callback. onCreate sets up the linked
 * terms checkbox and a logo that hides while the layout shrinks, then reads Credentials.
 * signUpClicked validates the form and hands off to LoginController.signUp. Both success paths
 * finish this activity and open ProfilesActivity.
 */
package com.weltazo.plusside.login

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton

import com.weltazo.plusside.R
import com.weltazo.plusside.controller.LoginController
import com.weltazo.plusside.profiles.ProfilesActivity
import com.weltazo.plusside.realm.Credentials
import com.weltazo.plusside.utils.AlertUtils

import io.realm.Realm

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val checkBoxText =
                "I agree to the <a href='http://www.app.example/termsofservice.html'>Terms and Conditions</a>"

        // The Html.fromHtml overload that takes a mode flag exists only from API 24 (N); older
        // releases use the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            findViewById<CheckBox>(R.id.login_termsCheckBox).text =
                    Html.fromHtml(checkBoxText, Html.FROM_HTML_MODE_LEGACY)
        }
        else {
            findViewById<CheckBox>(R.id.login_termsCheckBox).text =
                    Html.fromHtml(checkBoxText)
        }

        // Without LinkMovementMethod the link is drawn, but tapping it does nothing.
        findViewById<CheckBox>(R.id.login_termsCheckBox).movementMethod = LinkMovementMethod.getInstance()

        // Hide the logo while the layout shrinks (e.g. soft keyboard shown), show it again when it grows back
        findViewById<ConstraintLayout>(R.id.login_parentLayout).addOnLayoutChangeListener { v: View, _: Int, _: Int, _: Int, bottom: Int, _: Int, oldTop: Int, _: Int, oldBottom: Int ->
            val oldHeight = oldBottom - oldTop
            if (v.height < oldHeight) {
                this@LoginActivity.findViewById<ImageView>(R.id.login_logoImageview).visibility = View.GONE
            }
            else if ((v.height - oldHeight) * 4 > v.height) {
                this@LoginActivity.findViewById<ImageView>(R.id.login_logoImageview).visibility = View.VISIBLE
            }
        }

        Realm.getDefaultInstance().use { realm ->
            val credentialsResult = realm.where(Credentials::class.java)

            if (credentialsResult.count() == 0L) {
                showSignUp()
            }
            else {
                // Only the first stored Credentials row is used. The count check above rules out
                // null here, and username and password are asserted non-null.
                val credentials = credentialsResult.findFirst()!!

                // The first callback reveals the sign-up form and the trailing one moves on to
                // profiles.
                LoginController.login(this, credentials.username!!, credentials.password!!, {
                    showSignUp()
                }) {
                    transitionToProfiles()
                }
            }
        }
    }

    fun showSignUp() {
        findViewById<LinearLayout>(R.id.login_signUpLayout).visibility = View.VISIBLE
        findViewById<Button>(R.id.signUpButton).visibility = View.VISIBLE
    }

    /**
     * The checks run in order and only the first failing one is shown: terms accepted, then a
     * non-empty user name, then a password of at least 7 characters.
     */
    fun signUpClicked(view: View) {
        if (!findViewById<CheckBox>(R.id.login_termsCheckBox).isChecked) {
            AlertUtils.showTextAlert(this, "", "You must read and agree to the terms and conditions before signing up")
        }
        else if (findViewById<EditText>(R.id.login_usernameEditText).text.length < 1) {
            AlertUtils.showTextAlert(this, "", "Please enter a user name")
        }
        else if (findViewById<EditText>(R.id.login_passwordEditText).text.length < 7) {
            AlertUtils.showTextAlert(this, "", "Please enter a password with at least 7 characters")
        }
        else {
            val isMale = findViewById<RadioButton>(R.id.login_maleRadioButton).isChecked
            val prefersMales = findViewById<RadioButton>(R.id.login_prefersMaleRadioButton).isChecked

            LoginController.signUp(this,
                    findViewById<EditText>(R.id.login_usernameEditText).text.toString(),
                    findViewById<EditText>(R.id.login_passwordEditText).text.toString(),
                    isMale,
                    prefersMales
            ) {
                transitionToProfiles()
            }
        }
    }

    private fun transitionToProfiles() {
        // Finishing removes this screen from the back stack, so Back from profiles does not return
        // to login.
        finish()
        startActivity(Intent(this, ProfilesActivity::class.java))
    }

}
