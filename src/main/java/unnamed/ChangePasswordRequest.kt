/*
 * Builds a form-encoded password-change call that carries the current and new password as string
 * fields, set in init. It parses the reply into a plain Response through the inherited
 * parseResponse helper.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.base.Response

class ChangePasswordRequest(currentPassword: CharSequence, newPassword: CharSequence, ctx: Context) : ApiRequest(
    ApiEndpoints.passwordChangeUrl,
    10,
    ctx
) {

    init {
        putString("current_password", currentPassword.toString())
        putString("new_password", newPassword.toString())
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, getTaskTag(), Response::class.java)
    }

    override fun getTaskTag(): String {
        return "VTu86"
    }

    override val contentType: String get() {
        return "application/x-www-form-urlencoded; charset=utf-8"
    }

    companion object
}
