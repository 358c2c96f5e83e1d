/*
 * Checks how the version check and the service alerts reach the screen in front. check() clears
 * Notifier's cached result, asks again, and runs the looper until the result is handled or a new
 * AlertDialog is shown, then returns only that new dialog. The test moves the app manager through
 * three version pairs and reads each dialog's title and message. Notifier and the local broadcast
 * manager are reset by reflection when the test instance is built, and the shared thread pool is
 * shut down afterwards, so state from other tests in the same process does not carry over.
 */
package it.fenvivo.generic.activities.base

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.NewsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.Notifier
import unnamed.ThreadPoolHolder
import unnamed.standins.standIns
import java.time.Duration
import java.util.concurrent.ExecutorService

/**
 * The forced update and the service alerts (Notifier): the app manager's three answers to the app check and its
 * alerts, shown by the screen in front as BaseActivity receives Notifier's broadcasts.
 */
@RunWith(RobolectricTestRunner::class)
class BaseActivityNotifierTest {
    /**
     * Kept so the test can set the versions the app manager answers with.
     */
    private val servers = standIns()

    /**
     * Notifier and the local broadcasts are process-wide singletons that outlive a test (with the screens of earlier
     * tests still registered): made anew for this test's Application, as a new process would.
     */
    private val notifier: Notifier = listOf(Notifier::class.java.getDeclaredField("instance"),
        LocalBroadcastManager::class.java.getDeclaredField("mInstance"))
        .forEach { it.isAccessible = true; it.set(null, null) }.let { Notifier.init(RuntimeEnvironment.getApplication()) }

    @After
    fun endProcess() {
        // Back to a matching pair, with the cached result cleared, so the next test starts from a
        // current version.
        servers.appManager.setVersions("1.0", "1.0")
        notifier.setCachedCheckResult(null)
        // The next test gets a thread pool of its own.
        ThreadPoolHolder::class.java.getDeclaredField("executor").apply { isAccessible = true }
            .let { (it.get(null) as ExecutorService).shutdown(); it.set(null, null) }
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Unlike the shared until, this loop ends quietly after 5 s, and the caller's own
        // assertion reports the failure.
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Counts only dialogs Robolectric recorded as shown that are appcompat AlertDialogs, so the
     * counts before and after a check can be compared.
     */
    private fun alertDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    /** Asks the app manager again, as MainActivity's start does, and returns the dialog then shown, if any. */
    private fun check(): AlertDialog? {
        // Counted before asking, so only a dialog the check itself shows is returned.
        val before = alertDialogs().size
        notifier.setCachedCheckResult(null)
        notifier.checkAppIfStale()
        // Either outcome ends the wait: a handled result with no dialog, or a new dialog.
        idleUntil { notifier.getCachedCheckResult()?.isHandled() == true || alertDialogs().size > before }
        // singleOrNull gives null both when nothing new was shown and when more than one new
        // dialog appeared.
        return alertDialogs().drop(before).singleOrNull()
    }

    private fun AlertDialog.texts() = listOf(findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString(),
        findViewById<TextView>(android.R.id.message)!!.text.toString())

    @Test
    fun currentOutdatedAndRetiredVersionsAndTheAlerts() {
        // The screen in front, which receives Notifier's broadcasts, is a NewsActivity.
        val screen = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        // With matching versions the check shows no dialog.
        assertNull(check())
        // Advances the main looper's clock by 10 s so that delayed work after the check runs; the
        // alert dialog is expected after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        idleUntil { alertDialogs().isNotEmpty() }
        val alert = alertDialogs().single()
        assertEquals(listOf(screen.getString(R.string.app_name), "Line 5: diverted in Via Roma for roadworks"), alert.texts())
        alert.dismiss()

        // With ("1.1", "1.0") a warning naming version 1.1 is expected; confirming it keeps the
        // screen open and marks the result handled.
        servers.appManager.setVersions("1.1", "1.0")
        val old = check()!!
        assertEquals(listOf(screen.getString(R.string.warning), "A new version of the app (1.1) is available at " +
            "https://play.google.com/store/apps/details?id=com.example.transitapp"), old.texts())
        old.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(!screen.isFinishing && notifier.getCachedCheckResult()!!.isHandled())

        // With ("1.2", "1.1") the dialog's title is the ops string, and confirming it finishes the
        // screen.
        servers.appManager.setVersions("1.2", "1.1")
        val retired = check()!!
        assertEquals(screen.getString(R.string.ops), retired.texts()[0])
        retired.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        // launched again in the same process (the reply still fresh): the next screen closes too
        val shown = alertDialogs().size
        // No check() here: the cached reply, which was not cleared, is enough for the new screen
        // to show the same dialog.
        Robolectric.buildActivity(NewsActivity::class.java).setup()
        assertEquals(screen.getString(R.string.ops), alertDialogs().drop(shown).single().texts()[0])
    }
}
