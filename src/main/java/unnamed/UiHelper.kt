/*
 * Groups static helpers for the Android UI: hiding the soft keyboard, checking and steering
 * accessibility services, setting activity titles, fading views and showing alert dialogs. The
 * message dialogs funnel into showAlertDialog and the two-button variants into
 * showTwoButtonDialog. The resource-id overloads resolve their strings through the Context first,
 * and most default the title to app_name. Each dialog is built and shown in one call, so the
 * Context passed in must be able to host a window at that moment.
 */
package unnamed

import android.accessibilityservice.AccessibilityServiceInfo
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.widget.Toast
import androidx.core.view.ViewCompat
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.VeryBaseActivity

class UiHelper {
    companion object {
        /**
         * Hides the keyboard once for each given field, using that field's window token. With no
         * fields, nothing happens.
         */
        fun hideKeyboard(ctx: Context, vararg ets: EditText) {
            val manager = ctx.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            for (et in ets) manager.hideSoftInputFromWindow(et.windowToken, 0)
        }

        fun isTalkBackEnabled(ctx: Context): Boolean {
            val manager = ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            // Before Ice Cream Sandwich only the global switch is checked, so any enabled service
            // counts. Later versions look for an enabled service whose id contains TalkBack, and
            // the match is case-sensitive.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return manager.isEnabled
            val services = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.DEFAULT)
            for (service in services) {
                if (service.id.contains("TalkBack")) return true
            }
            return false
        }

        /** True when any accessibility service is on. */
        fun isAccessibilityEnabled(ctx: Context): Boolean {
            val manager = ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return false
            return manager.isEnabled
        }

        /** Sets the accessibility importance of the group's direct children. */
        fun setChildrenImportantForAccessibility(viewGroup: ViewGroup, mode: Int) {
            for (i in 0 until viewGroup.childCount) {
                ViewCompat.setImportantForAccessibility(viewGroup.getChildAt(i), mode)
            }
        }

        /** Logs the screen view through the activity's analytics; empty names are ignored there. */
        fun setScreenName(activity: Activity?, screenName: String) {
            (activity as? VeryBaseActivity)?.logScreenView(screenName)
        }

        fun showToast(ctx: Context, message: String) {
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
        }

        fun setActivityTitleRes(activity: Activity?, titleRes: Int) {
            // Sending a window-state-change event after the title update prompts accessibility
            // services to pick up the new title. Both calls are skipped when activity is null.
            activity?.setTitle(titleRes)
            activity?.window?.decorView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        }

        fun setActivityTitleText(activity: Activity?, title: CharSequence) {
            activity?.title = title
            activity?.window?.decorView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        }

        /**
         * Marks the group and only its direct TextView children as headings. TextViews nested
         * inside child groups are not reached.
         */
        fun applyAccessibilityHeading(viewGroup: ViewGroup, level: Int) {
            ViewUtils.setAccessibilityHeading(viewGroup, level)
            for (i in 0 until viewGroup.childCount) {
                val childAt = viewGroup.getChildAt(i)
                if (childAt is TextView) {
                    ViewUtils.setAccessibilityHeading(childAt, level)
                }
            }
        }

        /**
         * The dialog is not cancelable, so it closes only through a button. The yes button has no
         * listener and just dismisses. The listener goes to the neutral info button, which appears
         * only when showNeutral is true.
         */
        fun showConfirmDialog(ctx: Context, showNeutral: Boolean = false, listener: DialogInterface.OnClickListener? = null) {
            val builder = AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setMessage(R.string.yes_to_confirm_change)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, null)
            if (showNeutral) builder.setNeutralButton(R.string.info, listener)
            builder.show()
        }

        fun fadeView(view: View, visible: Boolean, ctx: Context) {
            // The duration comes from the platform's config_shortAnimTime, read as an Int and
            // widened to Long for setDuration.
            val shortAnimTime = ctx.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            // The view is made visible first so a fade-in can be seen. When hiding, it becomes
            // GONE only after the alpha animation ends.
            view.visibility = View.VISIBLE
            view.animate().setDuration(shortAnimTime).alpha(if (visible) 1f else 0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = if (visible) View.VISIBLE else View.GONE
                    }
                })
        }

        /**
         * Same layout as showConfirmDialog but with the default error message. The listener again
         * reaches only the neutral button.
         */
        fun showErrorDialog(ctx: Context, showNeutral: Boolean = false, listener: DialogInterface.OnClickListener? = null) {
            val builder = AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_default)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, null)
            if (showNeutral) builder.setNeutralButton(R.string.info, listener)
            builder.show()
        }

        fun showResMessageDialog(ctx: Context, messageRes: Int) {
            // Shows a cancelable dialog titled app_name, with one yes button and no listener.
            showAlertDialog(ctx, ctx.getString(R.string.app_name), ctx.getString(messageRes), true, null)
        }

        fun showResDialog(ctx: Context, titleRes: Int, messageRes: Int, cancelable: Boolean) {
            showAlertDialog(ctx, ctx.getString(titleRes), ctx.getString(messageRes), cancelable, null)
        }

        fun showResDialogWithListener(ctx: Context, titleRes: Int, messageRes: Int, cancelable: Boolean, listener: DialogInterface.OnClickListener?) {
            showAlertDialog(ctx, ctx.getString(titleRes), ctx.getString(messageRes), cancelable, listener)
        }

        fun showResAppDialog(ctx: Context, messageRes: Int, cancelable: Boolean) {
            showAlertDialog(ctx, ctx.getString(R.string.app_name), ctx.getString(messageRes), cancelable, null)
        }

        fun showResAppDialogWithListener(ctx: Context, messageRes: Int, cancelable: Boolean, onClickListener: DialogInterface.OnClickListener) {
            showAlertDialog(ctx, ctx.getString(R.string.app_name), ctx.getString(messageRes), cancelable, onClickListener)
        }

        fun showMessageDialog(ctx: Context, message: String) {
            showAlertDialog(ctx, ctx.getString(R.string.app_name), message, true, null)
        }

        /**
         * Single-button dialog: the listener, if any, runs on the yes button, and with null the
         * button only dismisses.
         */
        fun showAlertDialog(ctx: Context, title: String, message: String, cancelable: Boolean, listener: DialogInterface.OnClickListener?) {
            AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.yes, listener)
                .show()
        }

        fun showCancelableMessageDialog(ctx: Context, message: String, cancelable: Boolean) {
            // Like showMessageDialog, but the caller decides whether back or outside taps dismiss
            // it.
            showAlertDialog(ctx, ctx.getString(R.string.app_name), message, cancelable, null)
        }

        fun showCancelableMessageDialogWithListener(ctx: Context, message: String, cancelable: Boolean, onClickListener: DialogInterface.OnClickListener) {
            showAlertDialog(ctx, ctx.getString(R.string.app_name), message, cancelable, onClickListener)
        }

        fun showTwoButtonResDialog(ctx: Context, titleRes: Int, messageRes: Int, cancelable: Boolean,
                                   positiveListener: DialogInterface.OnClickListener?, negativeClickListener: DialogInterface.OnClickListener?) {
            // Both resources are resolved before delegating, so an unknown id throws before any
            // dialog is built.
            showTwoButtonDialog(ctx, ctx.getString(titleRes), ctx.getString(messageRes), cancelable, positiveListener, negativeClickListener)
        }

        /**
         * Shows ok and cancel buttons. A null listener on either one leaves that button only
         * dismissing the dialog.
         */
        fun showTwoButtonDialog(ctx: Context, title: String, message: String, cancelable: Boolean,
                                positiveClickListener: DialogInterface.OnClickListener?, negativeClickListener: DialogInterface.OnClickListener?) {
            AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, positiveClickListener)
                .setNegativeButton(R.string.cancel, negativeClickListener)
                .show()
        }

        fun onMessageShown(ctx: Context, message: String = "") {}
    }
}
