/*
 * Sends an email and password as form-urlencoded parameters to ApiEndpoints.registerUrl and parses
 * the reply into a RegisterResponse through parseResponse, keyed by getTaskTag.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.accounts.RegisterResponse
import it.fenvivo.generic.rest.response.base.Response

class RegisterRequest : ApiRequest {
    constructor(email: String, password : String, ctx: Context) :
            super(ApiEndpoints.registerUrl, 10, ctx) {

        putString("email", email)
        putString("password", password)
    }

    /**
     * A null callResponse fails at the !! with a NullPointerException, since nothing here catches
     * it.
     */
    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, getTaskTag(), RegisterResponse::class.java)
    }

    /**
     * Given to parseResponse so the body is read with this request's key.
     */
    override fun getTaskTag(): String {
        return "3JX1"
    }

    override val contentType: String
        get() = "application/x-www-form-urlencoded; charset=utf-8"

    companion object
}
