package unnamed

import it.fenvivo.generic.rest.response.accounts.TokenResponse
import it.fenvivo.generic.utils.GsonWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session values that AppStorage keeps across screens, and their clearing on logout. */
@RunWith(RobolectricTestRunner::class)
class AppStorageTest {
    private val storage = freshStorage()

    @Test
    fun tokenIsKeptAndCleared() {
        val json = """{"access_token":"a-1","refresh_token":"r-1","token_type":"Bearer","expires_in":3600}"""
        storage.saveToken(GsonWrapper.getOrCreateGson().fromJson(json, TokenResponse::class.java))

        assertTrue(storage.hasToken())
        assertEquals("a-1", storage.getToken()!!.accessToken)
        assertEquals("r-1", storage.getToken()!!.refreshToken)

        storage.clearToken()

        assertFalse(storage.hasToken())
        assertNull(storage.getToken())
    }

    @Test
    fun onboardingAndMandatoryLoginFlagsPersist() {
        assertFalse(storage.isOnboardingSeen())
        assertFalse(storage.isManadatoryLoginSeen())

        storage.setOnboardingSeen(true)
        storage.markMandatoryLoginSeen()

        assertTrue(storage.isOnboardingSeen())
        assertTrue(storage.isManadatoryLoginSeen())
    }
}
