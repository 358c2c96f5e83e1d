/*
 * Each test gets a LoginActivity built when the instance is created and drives its forms against
 * the accounts server from standIns(). message returns the dialog text only while a
 * MessageDialogFragment is the current screen, so it stays null until the answer arrives, and the
 * tests wait on it before asserting. Random addresses keep registrations from colliding across
 * runs.
 */
package it.fenvivo.generic.activities

import android.widget.TextView
import it.fenvivo.generic.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.AccountNotConfirmedFragment
import unnamed.ApiEndpoints
import unnamed.AppStorage
import unnamed.LoginFragment
import unnamed.MessageDialogFragment
import unnamed.PasswordRecoveryFragment
import unnamed.RegisterFragment
import unnamed.standins.http
import unnamed.standins.standIns
import java.util.UUID

/**
 * The sign-in screen's account jobs, against the accounts stand-in: register (the form "Create
 * account" opens), password reset, and an unconfirmed account (refused with EA01, confirmation sent again).
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val accounts = standIns().accounts
    /**
     * Field initialisers run in order, so the servers from standIns() exist before the activity is
     * built.
     */
    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun message(): String? = (login.screen as? MessageDialogFragment)?.let {
        login.findViewById<TextView>(R.id.messageText).text.toString()
    }

    @Test
    fun createAccountSendsTheFormCheckedAsTheLoginFormAndShowsTheAnswer() {
        login.click(R.id.btn_register)
        assertTrue(login.screen is RegisterFragment)
        // An invalid address with an empty password must show both field errors together and stay
        // on the form.
        login.type(R.id.et_email, "not-an-address")
        login.click(R.id.btn_register)
        assertEquals(login.getString(R.string.error_invalid_email), login.error(R.id.et_email))
        assertEquals(login.getString(R.string.error_empty_password), login.error(R.id.et_password))
        assertTrue(login.screen is RegisterFragment)

        val email = "new-" + UUID.randomUUID().toString().take(8) + "@example.org"
        login.type(R.id.et_email, email)
        login.type(R.id.et_password, "long-enough-1")
        login.click(R.id.btn_register)
        until { message() != null }
        assertEquals("Confirm the account of $email", message())
        assertEquals(email, accounts.outbox.last().first)
    }

    @Test
    fun passwordResetMailsALinkToAKnownAddressOnly() {
        login.click(R.id.tv_forgot_password)
        assertTrue(login.screen is PasswordRecoveryFragment)
        // An unknown address must come back as the server's message on the e-mail field, not as a
        // dialog.
        login.type(R.id.email, "nobody@example.org")
        login.click(R.id.resetButton)
        until { login.error(R.id.email) != null }
        assertEquals("User with this e-mail not found", login.error(R.id.email))

        login.type(R.id.email, "marco.pinna@example.org")
        login.click(R.id.resetButton)
        until { message() != null }
        assertEquals("A link to reset the password was sent to marco.pinna@example.org", message())
        assertEquals("marco.pinna@example.org", accounts.outbox.last().first)
    }

    @Test
    fun unconfirmedAccountIsRefusedAndCanHaveItsConfirmationSentAgain() {
        login.type(R.id.et_email, "giulia.deiana@example.org")
        login.type(R.id.et_password, "nuraghe-88")
        login.click(R.id.btn_login)
        until { login.screen is AccountNotConfirmedFragment }
        assertFalse(AppStorage.getInstance().hasToken())

        // Sending again from the refusal screen mails the confirmation to the address typed at
        // sign-in.
        login.click(R.id.btnSendEmail)
        until { message() != null }
        assertEquals("Confirmation link sent to giulia.deiana@example.org", message())
        assertEquals("giulia.deiana@example.org", accounts.outbox.last().first)

        // Dismissing the message must leave LoginFragment as the only fragment, so neither the
        // dialog nor the refusal screen stays behind.
        login.click(R.id.firstButton)
        assertTrue(login.supportFragmentManager.fragments.single() is LoginFragment)
    }

    @Test
    fun aPasswordHoldingTheFormsOwnCharactersSignsIn() {
        // an account whose password holds '+' and '&', made and confirmed outside the app
        val email = "new-" + UUID.randomUUID().toString().take(8) + "@example.org"
        http("POST", ApiEndpoints.registerUrl, """{"email": "$email", "password": "sole+mare&17"}""")
        // Confirms the account by following the first http link found in the registration mail.
        http("GET", Regex("http\\S+").find(accounts.outbox.last().second)!!.value)

        // Sign-in succeeds only if '+' and '&' reach the server as part of the password and are
        // not read as form syntax.
        login.type(R.id.et_email, email)
        login.type(R.id.et_password, "sole+mare&17")
        login.click(R.id.btn_login)
        until { AppStorage.getInstance().hasToken() }
    }
}
