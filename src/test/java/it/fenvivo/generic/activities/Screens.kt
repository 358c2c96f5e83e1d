/*
 * Shared helpers for the activity tests: they run the main looper so posted work happens, find
 * views by id or by shown text, wait for dialogs and started activities, and prepare a signed-in
 * app. There are two waiting loops. The first runs the looper once before checking and fails an
 * assertion after 10 s. The second moves the looper's clock forward 10 ms per round for up to 15 s
 * and throws with a description of what was awaited. The finders and tap helpers build on the
 * second loop, so work that is posted with a delay also moves forward while they wait.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import it.fenvivo.generic.utils.GsonWrapper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.AppStorage
import unnamed.TicketCache
import unnamed.standins.standIns
import unnamed.standins.views

/** Runs the main looper while background work and network calls finish, until [done] (at most 10 s). */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    // Runs main-thread work that is already queued first, so a condition that is met after that
    // returns without sleeping.
    shadowOf(Looper.getMainLooper()).idle()
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        // The short sleep lets background threads post their results to the main looper before the
        // next idle pass.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    // Runs whatever the click posted to the main thread before the caller checks its effects.
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.error(id: Int): String? = findViewById<EditText>(id).error?.toString()

/** The fragment in the screen's container. */
val FragmentActivity.screen: Fragment? get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

/** The message of the dialog on top, or null when none is showing. */
fun dialogMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Presses the positive button of the dialog on top. */
fun pressOk() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The stand-ins, with the app signed in on a device of the test's own (purchases are kept by device) and no tickets cached. */
fun signedIn() = standIns().also {
    val storage = AppStorage.getInstance()
    storage.setOnboardingSeen(true)
    // Parsed with the app's Gson into a TokenResponse and saved, so the app already has a session
    // before any screen starts.
    storage.saveToken(GsonWrapper.getOrCreateGson().fromJson("""{"access_token":"t","refresh_token":"r","token_type":"Bearer","expires_in":3600}""", TokenResponse::class.java))
    // Cleared so that tickets cached by an earlier test in the same process do not show up in this
    // one.
    TicketCache.instance.clear()
}

/** Runs the app (main looper, its clock, background calls) until [done] holds. */
fun until(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        // idleFor advances the looper's clock as well as running due work, so posts scheduled with
        // a delay fire while waiting, which the plain idle() loop above does not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** Starts, as the system does, the activity [from] asked for last. */
fun <T : Activity> next(from: Activity): ActivityController<T> {
    lateinit var intent: Intent
    // Peeks rather than takes, so the wait does not consume the intent; the intent is captured
    // into intent once present.
    until("an activity started from $from") { shadowOf(from).peekNextStartedActivity()?.also { intent = it } != null }
    // Consumed afterwards, so a later call on the same activity waits for a newer start instead of
    // returning this one again.
    shadowOf(from).nextStartedActivity
    // The activity class named in the intent's component is loaded and built with that same
    // intent, and setup() takes it through create, start and resume.
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
}

/** The shown view of [root] whose text is [text]. */
fun View.text(text: String): View? = views(this).firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == text }

/** Waits for the shown view with [text] in [activity]. */
fun shown(activity: Activity, text: String): View {
    var view: View? = null
    // Searches from the window's decorView, so text in the toolbar counts as well as text in the
    // content area.
    until("'$text' on screen") { activity.window.decorView.text(text).also { view = it } != null }
    return view!!
}

/** Waits for the shown view with [text] in [activity] and taps it (or the row it is in). */
fun tap(activity: Activity, text: String) {
    var view = shown(activity, text)
    // Walks up the parents until it reaches a clickable view, for example from a TextView to the
    // list row that holds the click listener; if no clickable ancestor exists, the climb ends in a
    // failed cast at the root.
    while (!view.isClickable) view = view.parent as View
    view.performClick()
}

/** The message of the dialog on top once it says [message] (waits for it). */
fun dialogSaying(message: String): Dialog {
    var dialog: Dialog? = null
    until("a dialog saying '$message'") {
        // The latest dialog counts only while it is showing and only if a shown view in its window
        // has exactly the message text, so an older or dismissed dialog does not end the wait.
        dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.window!!.decorView.text(message) != null }
        dialog != null
    }
    return dialog!!
}
