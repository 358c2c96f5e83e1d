package unnamed

import android.content.Context

import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.utils.GsonWrapper

class OtpVerifyRequest(
    email: String,
    otp: String,
    ctx: Context
) : BaseApiRequest(AccountApiEndpoints.getAccountMeUrl(), 10, ctx) {
    companion object {
        private const val OPERATION_CODE: String = "i2f"
    }

    init {
        addParameter("email", email)
        addParameter("otp", otp)
    }

    public override fun parseResponse(callResponse: okhttp3.Response): it.fenvivo.generic.rest.response.base.Response? {
        return try {
            // The status code is read separately and copied onto the parsed body.
            val (first, second) = callResponse.readStatusAndBody(OPERATION_CODE)
            GsonWrapper.getOrCreateGson().fromJson<DataMessageResponse?>(
                second,
                DataMessageResponse::class.java
            )!!.apply {
                this.statusCode = first
            }
        } catch (e: Exception) {
            logError(e)
            it.fenvivo.generic.rest.response.base.Response(false)
        }
    }

    override fun getOperationCode(): String? {
        return OPERATION_CODE
    }

    override fun getContentType(): String? {
        return "application/x-www-form-urlencoded; charset=utf-8"
    }
}
