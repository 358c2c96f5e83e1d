/*
 * Plain data holder for a vendor: each property carries its JSON key in @JsonName and starts as
 * null, so a new object has every field null until it is filled. toJson hands the whole object to
 * the Gson that GsonWrapper.getOrCreateGson returns.
 */
package unnamed

import it.fenvivo.generic.utils.GsonWrapper

/** A ticket vendor (agency of the ticketing backend): the "agency" of a product and the entries of the agencies list. */
class Vendor {
    @JsonName("id")
    var id: String? = null

    @JsonName("name")
    var name: String? = null

    @JsonName("owner")
    var owner: String? = null

    @JsonName("logo_url")
    var logoUrl: String? = null

    @JsonName("phone")
    var phone: String? = null

    @JsonName("email")
    var email: String? = null

    @JsonName("contact_address")
    var contactAddress: String? = null

    @JsonName("contact_phone")
    var contactPhone: String? = null

    @JsonName("contact_email")
    var contactEmail: String? = null

    @JsonName("vat_number")
    var vatNumber: String? = null

    /** This vendor as JSON, e.g. to pass it in fragment arguments. */
    fun toJson(): String = GsonWrapper.getOrCreateGson().toJson(this)
}
