/*
 * Puts the email into the form at construction, posts it to passwordResetUrl and parses the answer
 * as a DataMessageResponse.
 */
package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Asks the accounts service to mail a password-reset link to the email, sent as a form field.
 */
class PasswordResetRequest(email: String, ctx: Context) : ApiRequest(ApiEndpoints.passwordResetUrl, 10, ctx) {

    init {
        putString("email", email)
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        // A null response throws NullPointerException through !!.
        return parseResponse(callResponse!!, TAG, DataMessageResponse::class.java)
    }

    override fun getTaskTag(): String {
        return TAG
    }

    /**
     * The form-urlencoded type matches the single email field added in init.
     */
    override val contentType: String get() {
        return "application/x-www-form-urlencoded; charset=utf-8"
    }

    companion object {
        private const val TAG = "tD44"
    }
}
