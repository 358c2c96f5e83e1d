/*
 * Holds the token fields of an authentication reply. Once parsing is done, it turns the relative
 * lifetime into an absolute expiry time. It can also copy the three token strings into a new
 * UserProfile.
 */
package it.fenvivo.generic.rest.response.accounts

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.UserProfile
import java.util.Calendar

open class TokenResponse : Response() {

    @JsonField("refresh_token")
    private var _refreshToken: String? = null

    @JsonField("token_type")
    private var _tokenType: String? = null
    val tokenType: String?
        get(): String? {
            return _tokenType
        }

    @JsonField("access_token")
    private var _accessToken: String? = null
    val accessToken: String?
        get(): String? {
            return _accessToken
        }

    @JsonField("expires_in")
    private val _expIn = 0 // seconds

    @JsonField("expiration")
    private var _exp: Long = 0


    /**
     * Runs after JSON parsing, with the base error unpacking first. A nonzero expires_in of 3600
     * sets the expiry to now plus one hour, in epoch milliseconds. A zero value leaves any parsed
     * expiration as it was.
     */
    override fun afterRead() {
        super.afterRead()
        if (_expIn != 0) {
            val date: Calendar = Calendar.getInstance()
            date.add(Calendar.SECOND, _expIn)
            _exp = date.timeInMillis
        }
    }

    /**
     * Only the access token, refresh token and token type are copied; the expiry is not carried
     * over.
     */
    fun toCredentials(): UserProfile {
        val credentials = UserProfile()
        credentials.accessToken = _accessToken
        credentials.refreshToken = _refreshToken
        credentials.tokenType = _tokenType
        return credentials
    }
}
