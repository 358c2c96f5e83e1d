/*
 * Three nullable token strings, mapped to JSON by field name.
 */
package unnamed

/** The signed-in user's OAuth credentials (token strings from TokenResponse), persisted by AppStorage. */
class UserProfile {
    @JsonName("access_token")
    var accessToken: String? = null

    @JsonName("refresh_token")
    var refreshToken: String? = null

    @JsonName("token_type")
    var tokenType: String? = null
}
