/*
 * Fields are filled from JSON by their JsonName keys.
 */
package unnamed

/** The account's user as the accounts backend returns it (profile "data", register/convert "user"). */
class Contact {
    /** The account's identifier: its e-mail address (DeleteAccountFragment sends it as "email"). */
    @JsonName("identifier")
    var identifier: String? = null

    @JsonName("email")
    var email: String? = null

    /**
     * getDisplayName treats an empty name as missing, and with both name and email null it returns
     * null.
     */
    @JsonName("name")
    var name: String? = null

    /** The name to show for the user: the name when set, otherwise the email. */
    fun getDisplayName(): String? = if (name.isNullOrEmpty()) email else name
}
