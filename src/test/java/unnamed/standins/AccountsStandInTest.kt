package unnamed.standins

import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.accounts.RegisterResponse
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import it.fenvivo.generic.rest.response.base.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ChangePasswordRequest
import unnamed.DeleteAccountRequest
import unnamed.EmailRequest
import unnamed.EmailUpdateRequest
import unnamed.LoginRequest
import unnamed.OtpVerifyRequest
import unnamed.RegisterRequest
import java.util.UUID

/** The accounts stand-in (sign-in) answering the app's account requests. */
@RunWith(RobolectricTestRunner::class)
class AccountsStandInTest {
    private val servers = standIns()

    private fun signIn(email: String, password: String): Response = run(LoginRequest(email, password, context))

    private fun newUser(password: String = "secret-pass"): String {
        val email = "u" + UUID.randomUUID().toString().take(8) + "@example.org"
        assertTrue(run<Response>(RegisterRequest(email, password, context)).isSuccess)
        return email
    }

    @Test
    fun signInGivesTheUserATokenForTheRightPasswordOnly() {
        val anna = signIn("anna.rossi@example.org", "tramonto-42") as TokenResponse
        val marco = signIn("marco.pinna@example.org", "maestrale-17") as TokenResponse
        assertTrue(anna.isSuccess && marco.isSuccess)
        assertNotEquals(anna.accessToken, marco.accessToken)
        // the profile of the token's user
        val me = "https://accounts.service.example/api/v1/accounts/users/me/"
        assertTrue(http("GET", me, token = anna.accessToken).second.contains("\"name\":\"Anna Rossi\""))
        assertTrue(http("GET", me, token = marco.accessToken).second.contains("\"name\":\"Marco Pinna\""))
        assertEquals(401, http("GET", me, token = "not-a-token").first)
        val refreshed = run<Response>(LoginRequest(anna.toCredentials().refreshToken!!, context)) as TokenResponse
        assertTrue(refreshed.isSuccess && refreshed.accessToken != anna.accessToken)

        val wrong = signIn("anna.rossi@example.org", "tramonto-43")
        assertFalse(wrong.isSuccess)
        assertEquals(400, wrong.statusCode)
        assertEquals("Invalid credentials given.", wrong.errorMessage)
    }

    @Test
    fun registrationAnswersForTheEmailGiven() {
        val first = "r" + UUID.randomUUID().toString().take(8) + "@example.org"
        val second = "s" + UUID.randomUUID().toString().take(8) + "@example.org"
        assertEquals("Confirm the account of $first", run<RegisterResponse>(RegisterRequest(first, "long-enough", context)).message2)
        assertEquals("Confirm the account of $second", run<RegisterResponse>(RegisterRequest(second, "long-enough", context)).message2)

        val again = run<Response>(RegisterRequest(first, "long-enough", context))
        assertEquals(400, again.statusCode)
        assertEquals("A user with this e-mail already exists", again.getHeader("email"))
        assertTrue(signIn(first, "long-enough").isSuccess)
    }

    @Test
    fun passwordAndEmailCallsActForTheSignedInUser() {
        val email = newUser()
        assertEquals(401, run<Response>(ChangePasswordRequest("secret-pass", "newer-pass", context)).statusCode)
        signIn(email, "secret-pass")

        assertEquals("The current password is wrong", run<Response>(ChangePasswordRequest("not-it", "newer-pass", context)).getHeader("current_password"))
        assertTrue(run<Response>(ChangePasswordRequest("secret-pass", "newer-pass", context)).isSuccess)
        assertFalse(signIn(email, "secret-pass").isSuccess)
        assertTrue(signIn(email, "newer-pass").isSuccess)

        val moved = run<DataMessageResponse>(EmailUpdateRequest("moved-$email", context))
        assertEquals("Confirm the change of $email to moved-$email", moved.getMessageText())
        assertEquals("Confirmation link sent to $email", run<DataMessageResponse>(EmailRequest(email, context)).getMessageText())
        val other = newUser()
        assertEquals("Confirmation link sent to $other", run<DataMessageResponse>(EmailRequest(other, context)).getMessageText())
        assertEquals(400, run<Response>(EmailRequest("anna.rossi@example.org", context)).statusCode)
    }

    @Test
    fun accountIsRemovedWithTheCodeMailedToItsUser() {
        val first = newUser()
        val second = newUser()
        signIn(first, "secret-pass")
        assertEquals("A code was sent to $first", run<DataMessageResponse>(DeleteAccountRequest(context)).getMessageText())
        signIn(second, "secret-pass")
        assertEquals("A code was sent to $second", run<DataMessageResponse>(DeleteAccountRequest(context)).getMessageText())

        val wrongCode = run<Response>(OtpVerifyRequest(first, "000000", context))
        assertEquals("The code is wrong", wrongCode.getHeader("otp"))
        val removed = run<DataMessageResponse>(OtpVerifyRequest(first, servers.accounts.codeFor(first)!!, context))
        assertEquals("The account of $first was removed", removed.getMessageText())
        assertFalse(signIn(first, "secret-pass").isSuccess)
        assertTrue(signIn(second, "secret-pass").isSuccess)
    }
}
