package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppStorage
import unnamed.LoginRequest
import unnamed.MapPayload
import unnamed.freshStorage
import unnamed.standins.context
import unnamed.standins.run
import unnamed.standins.standIns

/** Job: the start and session restore. Where SplashActivity, started as the manifest's launcher activity, sends the user. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /** Starts the launcher activity with the launcher intent (and [extras]) and runs it until it starts the next screen. */
    private fun nextScreen(extras: Intent.() -> Unit = {}): String? {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
        assertEquals(SplashActivity::class.java.name, launch.component?.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        return started(splash, 5000).firstOrNull()
    }

    /** The screens that [splash] starts while it runs for [ms]; stops at the first one unless [all]. */
    private fun started(splash: SplashActivity, ms: Long, all: Boolean = false): List<String> {
        val screens = ArrayList<String>()
        val end = System.currentTimeMillis() + ms
        while ((all || screens.isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(splash).nextStartedActivity?.let { screens.add(it.component!!.className) }
        }
        return screens
    }

    @Test
    fun firstLaunchGoesToOnboarding() {
        freshStorage()
        assertEquals(OnboardingActivity::class.java.name, nextScreen())
    }

    @Test
    fun aConfigurationThatIsNoJsonObjectIsNotKeptForTheNextStart() {
        freshStorage().saveTeseoConfigs("[]")
        // a later start reads the kept configuration before the remote one comes
        assertTrue(freshStorage().isSingleVendor)
    }

    @Test
    fun onboardingSeenWithoutSessionGoesToLogin() {
        freshStorage().setOnboardingSeen(true)
        assertEquals(LoginActivity::class.java.name, nextScreen())
    }

    @Test
    fun aTappedPushWithAnEmptyValueStillStarts() {
        freshStorage()
        val content = """{"title": "Sciopero venerdì", "description": "Dalle 9 alle 17"}"""
        assertEquals(OnboardingActivity::class.java.name, nextScreen { putExtra("content", content); putExtra("link", null as String?) })
        // the push waits for the main screen, which this test doesn't reach (nor may a later test's)
        EventBus.getDefault().removeStickyEvent(MapPayload::class.java)
    }

    @Test
    fun signingInFromTheLoginThatTheStartOpensGoesToMainOnce() {
        standIns()
        freshStorage().setOnboardingSeen(true)
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val login = started(controller.get(), 5000)
        assertEquals(listOf(LoginActivity::class.java.name), login)
        // the login screen covers the splash; the user signs in and it returns, as Android brings the splash back
        controller.pause().stop()
        AppStorage.getInstance().saveToken(run<TokenResponse>(LoginRequest("anna.rossi@example.org", "tramonto-42", context)))
        controller.restart()
        shadowOf(controller.get()).receiveResult(Intent(app, LoginActivity::class.java), Activity.RESULT_OK, null)
        controller.resume()
        assertEquals(listOf(MainActivity::class.java.name), started(controller.get(), 3000, all = true))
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
