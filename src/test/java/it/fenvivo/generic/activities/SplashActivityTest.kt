package it.fenvivo.generic.activities

import android.content.Intent
import android.os.Looper
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppStorage
import unnamed.LoginRequest
import unnamed.freshStorage
import unnamed.standins.context
import unnamed.standins.run
import unnamed.standins.standIns

/** Job: the start and session restore. Where SplashActivity, started as the manifest's launcher activity, sends the user. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /** Starts the launcher activity with the launcher intent and runs it until it starts the next screen. */
    private fun nextScreen(): String? {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component?.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        var next: Intent? = null
        val end = System.currentTimeMillis() + 5000
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(splash).nextStartedActivity
        }
        return next?.component?.className
    }

    @Test
    fun firstLaunchGoesToOnboarding() {
        freshStorage()
        assertEquals(OnboardingActivity::class.java.name, nextScreen())
    }

    @Test
    fun onboardingSeenWithoutSessionGoesToLogin() {
        freshStorage().setOnboardingSeen(true)
        assertEquals(LoginActivity::class.java.name, nextScreen())
    }

    @Test
    fun sessionGoesToMain() {
        standIns()
        val storage = AppStorage.getInstance()
        storage.setOnboardingSeen(true)
        storage.saveToken(run<TokenResponse>(LoginRequest("anna.rossi@example.org", "tramonto-42", context)))
        assertEquals(MainActivity::class.java.name, nextScreen())
    }
}
