/*
 * Signs in through the app's own requests, stores the token and profile, starts
 * EmailVerificationActivity under Robolectric and checks which fragment it shows. The first test
 * resends the confirmation, waits for the dialog and the sent mail, then follows the new-mail link
 * to the address form. The second test rebuilds the activity and expects the notice again.
 */
package it.fenvivo.generic.activities

import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.accounts.ProfileResponse
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.AppStorage
import unnamed.ChangeEmailFragment
import unnamed.LoginRequest
import unnamed.UnconfirmedAccountFragment
import unnamed.UserProfileRequest
import unnamed.standins.context
import unnamed.standins.run
import unnamed.standins.standIns

/** The unconfirmed-account notice (UnconfirmedAccountFragment): resend of the confirmation, and the new-mail link to the address form. */
@RunWith(RobolectricTestRunner::class)
class EmailVerificationActivityTest {
    /**
     * The account service's sent mails; each outbox entry has the recipient as its first value.
     */
    private val accounts = standIns().accounts

    @Test
    fun resendMailsTheConfirmationAndTheNewMailLinkLeadsToTheAddressForm() {
        // The token is stored before the profile is requested, and both are stored before the
        // activity is built.
        AppStorage.getInstance().saveToken(run<TokenResponse>(LoginRequest("marco.pinna@example.org", "maestrale-17", context)))
        AppStorage.getInstance().saveUser(run<ProfileResponse>(UserProfileRequest(context)).data!!)
        val screen = Robolectric.buildActivity(EmailVerificationActivity::class.java).setup().get()
        assertTrue(screen.screen is UnconfirmedAccountFragment)

        screen.click(R.id.resendMailButton)
        // The resend completes asynchronously, so the test polls until a dialog appears before
        // reading its text.
        until { dialogMessage() != null }
        assertEquals("Confirmation link sent to marco.pinna@example.org", dialogMessage())
        assertEquals("marco.pinna@example.org", accounts.outbox.last().first)

        screen.click(R.id.newMailText)
        until { screen.screen is ChangeEmailFragment }
    }

    @Test
    fun theNoticeIsStillShownWhenTheScreenIsRecreated() {
        AppStorage.getInstance().saveToken(run<TokenResponse>(LoginRequest("marco.pinna@example.org", "maestrale-17", context)))
        AppStorage.getInstance().saveUser(run<ProfileResponse>(UserProfileRequest(context)).data!!)
        val controller = Robolectric.buildActivity(EmailVerificationActivity::class.java).setup()
        // recreate() replaces the activity instance, so the assertion reads the new one through
        // controller.get().
        controller.recreate()
        assertTrue(controller.get().screen is UnconfirmedAccountFragment)
    }
}
