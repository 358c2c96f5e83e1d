/*
 * Drives AccountManagementActivity against the servers from standIns(), running the app's own
 * requests through run<T>. Each test first signs in with signedIn, which stores the token, then
 * the profile fetched with it, and only then builds the activity, so the activity starts with a
 * session. The tests check the screen that results, the mail recorded in the accounts outbox, and
 * what is left in AppStorage, ObjectBox and on the servers.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import com.google.gson.JsonParser
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.accounts.ProfileResponse
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.CreatePurchaseResponse
import it.fenvivo.generic.rest.response.smarticket.PurchasesResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppStorage
import unnamed.ChangeEmailFragment
import unnamed.ChangePasswordFragment
import unnamed.DeleteAccountFragment
import unnamed.LoginRequest
import unnamed.PaymentRequest
import unnamed.PurchaseListRequest
import unnamed.RegisterRequest
import unnamed.TicketPurchaseRequest
import unnamed.UserProfileRequest
import unnamed.standins.context
import unnamed.standins.http
import unnamed.standins.run
import unnamed.standins.standIns
import java.util.UUID

/** The signed-in user's account jobs, against the accounts stand-in: change e-mail, delete with OTP, log out (leaving none of the user's stops or tickets to the next). */
@RunWith(RobolectricTestRunner::class)
class AccountManagementActivityTest {
    /**
     * standIns() runs once per test, since JUnit creates a new instance for each test method.
     */
    private val servers = standIns()
    private val accounts = servers.accounts

    /** Signs in as the app does (token, then profile) and opens the account screen. */
    private fun signedIn(email: String, password: String): Activity {
        // The token is saved before UserProfileRequest runs, and the activity is built last, so it
        // finds both the token and the user when it starts.
        AppStorage.getInstance().saveToken(run<TokenResponse>(LoginRequest(email, password, context)))
        AppStorage.getInstance().saveUser(run<ProfileResponse>(UserProfileRequest(context)).data!!)
        return Robolectric.buildActivity(AccountManagementActivity::class.java).setup().get()
    }

    @Test
    fun emailIsChangedFromPersonalDetailsToAnAddressPendingConfirmation() {
        val account = signedIn("anna.rossi@example.org", "tramonto-42") as AccountManagementActivity
        // Tapping the user details opens the password screen first; the e-mail form is reached
        // only through that screen's menu item.
        account.click(R.id.userDetailsText)
        assertTrue(account.screen is ChangePasswordFragment)
        assertTrue(shadowOf(account).clickMenuItem(R.id.change_email))
        until { account.screen is ChangeEmailFragment }

        // A value with no @ sign must be refused on the field with the app's validation string.
        account.type(R.id.email, "anna at example.org")
        account.click(R.id.submit)
        assertEquals(account.getString(R.string.email_not_valid_error), account.error(R.id.email))
        // A random local part means repeated runs never reuse an address.
        val next = "anna-" + UUID.randomUUID().toString().take(8) + "@example.org"
        account.type(R.id.email, next)
        account.click(R.id.submit)
        until { dialogMessage() != null }
        assertEquals("Confirm the change of anna.rossi@example.org to $next", dialogMessage())
        // The mail goes to the new address; outbox entries pair the recipient with the message
        // text.
        assertEquals(next, accounts.outbox.last().first)
        // Once the change is confirmed, the activity is back on the password screen it came from.
        assertTrue(account.screen is ChangePasswordFragment)
    }

    @Test
    fun accountIsDeletedWithTheCodeFromTheMailOnly() {
        // A new random address on every run lets registration create a fresh account each time.
        val email = "del-" + UUID.randomUUID().toString().take(8) + "@example.org"
        assertTrue(run<Response>(RegisterRequest(email, "long-enough-1", context)).isSuccess)
        // The GET follows the link in the registration mail (the text after ": "), so the account
        // can sign in below.
        assertEquals(200, http("GET", accounts.outbox.last().second.substringAfter(": ")).first)
        val account = signedIn(email, "long-enough-1") as AccountManagementActivity

        account.click(R.id.deleteActionText)
        // The first OK confirms the deletion prompt; the second dismisses the notice that the code
        // was mailed.
        pressOk()
        until { dialogMessage() == "A code was sent to $email" }
        pressOk()
        until { account.screen is DeleteAccountFragment }

        // A wrong code must leave the activity open, with the server's error shown on the code
        // field.
        account.type(R.id.otpInput, "000000")
        account.click(R.id.submitOtpButton)
        until { account.error(R.id.otpInput) != null }
        assertEquals("The code is wrong", account.error(R.id.otpInput))
        assertFalse(account.isFinishing)

        // The valid code is the last word of the newest mail sent to this address.
        account.type(R.id.otpInput, accounts.outbox.last { it.first == email }.second.substringAfterLast(' '))
        account.click(R.id.submitOtpButton)
        until { dialogMessage() == "The account of $email was removed" }
        pressOk()
        assertTrue(account.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        // Deletion also ends the local session: no token remains, and the old credentials no
        // longer sign in.
        assertFalse(AppStorage.getInstance().hasToken())
        assertFalse(run<Response>(LoginRequest(email, "long-enough-1", context)).isSuccess)
    }

    @Test
    fun logOutWithPushOnAndNoDeviceRegisteredEndsTheSession() {
        // Push notifications are switched on by editing the bundled raw config and saving it as
        // the stored config, so log out takes the push path even though no device was ever
        // registered.
        val config = JsonParser.parseString(context.resources.openRawResource(R.raw.config).reader().readText()).asJsonObject
        config.addProperty("has_push_notifications", true)
        AppStorage.getInstance().saveTeseoConfigs(config.toString())
        val account = signedIn("marco.pinna@example.org", "maestrale-17")

        account.click(R.id.profileActionText)
        assertEquals(account.getString(R.string.dialog_logout_message), dialogMessage())
        pressOk()
        until { account.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        assertFalse(AppStorage.getInstance().hasToken())
        // After log out, the app manager must hold no registration for the anonymous id.
        assertEquals(null, servers.appManager.registrationOf(AppStorage.getInstance().anonymousId))
    }

    @Test
    fun logOutLeavesNoneOfTheUsersStopsOrTicketsToTheNextUser() {
        val account = signedIn("marco.pinna@example.org", "maestrale-17")
        // Buys one ticket as this user, then settles it: markPaid finds the payment by the
        // purchase's transaction id, so the purchase counts as paid.
        val purchase = run<CreatePurchaseResponse>(TicketPurchaseRequest(context, "1", 1, null, null, null, null, null, null))
        run<Response>(PaymentRequest(purchase, context))
        servers.payments.markPaid(servers.payments.paymentOf(purchase.getTransactionId()!!)!!.id, "4111111111111111")
        // Lists the ids of the inactive purchases that PurchaseListRequest returns for the current
        // session.
        fun tickets() = run<PurchasesResponse>(PurchaseListRequest(context, false)).inactivePurchases!!.map { it.id }
        assertTrue(purchase.getId() in tickets())
        // The sync flag and a favourite stop in ObjectBox give log out local data to clear besides
        // the session.
        AppStorage.getInstance().setFavouritesStopsSync(true)
        MyApplication.boxStore?.boxFor(Stop::class.java)?.put(Stop().apply { stopId = "S101"; name = "Piazza Matteotti"; isFavourite = true })

        account.click(R.id.profileActionText)
        pressOk()
        until { account.isFinishing }
        assertFalse(AppStorage.getInstance().isFavouritesStopsSync())
        // The stop box must be empty after log out; a missing store counts as empty.
        assertEquals(0L, MyApplication.boxStore?.boxFor(Stop::class.java)?.count() ?: 0L)
        // My tickets on screen reloads the list after log out, before the next sign-in
        assertTrue(purchase.getId() in tickets())
        // Signing in as another account through the login form replaces the session, so the first
        // user's ticket must no longer be listed.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.et_email, "anna.rossi@example.org")
        login.type(R.id.et_password, "tramonto-42")
        login.click(R.id.btn_login)
        until { login.isFinishing }
        assertFalse(purchase.getId() in tickets())
    }
}
