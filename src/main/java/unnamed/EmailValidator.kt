/*
 * Checks whether a whole character sequence matches Android's built-in email address pattern.
 */
package unnamed

import android.util.Patterns

object EmailValidator {
    @JvmStatic
    fun isValidEmail(target: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }
}
