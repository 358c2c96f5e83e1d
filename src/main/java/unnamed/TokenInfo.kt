/*
 * Pairs a token with its registered flag for JSON mapping.
 */
package unnamed

class TokenInfo (
    @JsonName("token")
    val token: String = "",
    @JsonName("registered")
    var registered: Boolean = false
)
