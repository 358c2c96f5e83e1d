package it.fenvivo.generic.activities

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import it.fenvivo.generic.R
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper while background work and network calls finish, until [done] (at most 10 s). */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    shadowOf(Looper.getMainLooper()).idle()
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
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
