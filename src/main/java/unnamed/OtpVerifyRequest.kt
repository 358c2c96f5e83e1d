/*
 * Builds a form-encoded request that sends an email and a one-time code to the account-deletion
 * confirmation endpoint, and turns its reply into a DataMessageResponse.
 */
package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.utils.GsonWrapper

class OtpVerifyRequest(
    email: String,
    otp: String,
    ctx: Context
) : ApiRequest(ApiEndpoints.deleteAccountConfirmUrl, 10, ctx) {
    companion object {
        private const val OPERATION_CODE: String = "i2f"
    }

    init {
        putString("email", email)
        putString("otp", otp)
    }

    public override fun handleResponse(callResponse: okhttp3.Response?): it.fenvivo.generic.rest.response.base.Response? {
        return try {
            // readBody yields the status code and the body text; the body is parsed with the
            // shared Gson instance and tagged with that code.
            val (first, second) = readBody(callResponse!!, OPERATION_CODE)
            GsonWrapper.getOrCreateGson().fromJson<DataMessageResponse?>(
                second,
                DataMessageResponse::class.java
            )!!.apply {
                this.setStatusCode(first)
            }
        } catch (e: Exception) {
            // Any failure, including a null call response or a body that parses to null, is logged
            // and reported as an unsuccessful Response.
            Logger.logError(e)
            it.fenvivo.generic.rest.response.base.Response(false)
        }
    }

    override fun getTaskTag(): String {
        return OPERATION_CODE
    }

    override val contentType: String
        get() = "application/x-www-form-urlencoded; charset=utf-8"
}
