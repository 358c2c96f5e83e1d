/*
 * Requests an access token as a form-encoded call, either by username and password or by refresh
 * token. Each public constructor first runs the context-only one, which binds the endpoint, then
 * adds its grant_type fields plus the client id and secret. The reply body is read with its status
 * code and turned into a TokenResponse, or into a failed Response if any step throws.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.utils.GsonWrapper

internal class LoginRequest : ApiRequest {

    constructor(ctx: Context) : super(ApiEndpoints.authTokenUrl, 10, ctx)

    constructor(
        username: String, password: String,
        ctx: Context
    ) : this(ctx) {
        putString("grant_type", "password")
        putString("username", username)
        putString("password", password)
        putString("client_id", getClientId(ctx))
        putString("client_secret", getClientSecret(ctx))
    }

    constructor(refreshToken: String, ctx: Context) : this(ctx) {
        putString("grant_type", "refresh_token")
        putString("refresh_token", refreshToken)
        putString("client_id", getClientId(ctx))
        putString("client_secret", getClientSecret(ctx))
    }

    override fun handleResponse(callResponse: okhttp3.Response?): Response {
        var result: Response
        try {
            // readBody yields the status code first and the raw body second. A null callResponse
            // throws here and reaches the catch like any parse failure.
            val pair = readBody(callResponse!!, getTaskTag())
            val code = pair.first
            val body = pair.second
            result = GsonWrapper.getOrCreateGson().fromJson(body, TokenResponse::class.java)
            (result as TokenResponse).setStatusCode(code)
        } catch (ex: Exception) {
            Logger.logException(ex)
            result = Response(false) // It is a failed response
        }

        return result
    }

    override fun getTaskTag(): String {
        return "OUS"
    }

    override val contentType: String get() {
        return "application/x-www-form-urlencoded; charset=utf-8"
    }

    companion object
}
