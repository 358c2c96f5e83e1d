package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.accounts.RegisterResponse
import it.fenvivo.generic.rest.response.base.Response

class RegisterRequest : ApiRequest2 {
    /**
     * Credentials go out as form fields, matching the urlencoded content type below; 10 is passed
     * where other requests pass 1.
     */
    constructor(email: String, password : String, ctx: Context) :
            super(ApiEndpoints.authTokenUrl, 10, ctx) {

        putString("email", email)
        putString("password", password)
    }

    override fun parseResponse(callResponse: okhttp3.Response): Response? {
        return this.parseBody(callResponse, requestKey, RegisterResponse::class.java)
    }

    /**
     * Given to parseBody so the body is read with this request's key.
     */
    override fun getRequestKey(): String {
        return "3JX1"
    }

    override fun getContentType(): String {
        return "application/x-www-form-urlencoded; charset=utf-8"
    }

    companion object
}
