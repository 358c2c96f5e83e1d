/*
 * Gson model of an invoice; toJson writes it back through the shared Gson under the annotated
 * keys, so firstName comes out as user_name.
 */
package unnamed

import it.fenvivo.generic.utils.GsonWrapper

/** An invoice of a purchase, as the ticketing backend returns it under "data"; the app passes it on as a whole. */
class Invoice {

    @JsonField("id")
    var id: String? = null

    @JsonField("user_name")
    var firstName: String? = null

    @JsonField("user_surname")
    var lastName: String? = null

    @JsonField("fiscal_code")
    var taxCode: String? = null

    @JsonField("paid")
    var paid: Boolean? = null

    fun toJson(): String = GsonWrapper.getOrCreateGson().toJson(this)
}
