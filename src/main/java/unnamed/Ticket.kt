/*
 * Holds one ticket offer read from JSON, with each field mapped by JsonName to its key. Scalar
 * fields start with initial values such as id 0 and price "0.0", while the object, list, URL and
 * coupon fields start null. Price and kilometre bounds are kept as strings. Read-only getters
 * expose the values, and of the JsonHooks callbacks only afterRead does any work.
 */
package unnamed

import it.fenvivo.generic.utils.GsonWrapper

import java.util.ArrayList

class Ticket : GsonWrapper.Companion.JsonHooks {

    @JsonName("agency")
    private var agency: Vendor? = null

    @JsonName("purchase_required_fields")
    private var purchaseRequiredFields: ArrayList<String>? = null

    @JsonName("trip_conditions_url")
    private var tripConditionsUrl: String? = null

    @JsonName("is_coupon")
    private var isCoupon: Boolean? = null

    @JsonName("departure")
    private var departure: StopTime? = null

    @JsonName("destination")
    private var destination: StopTime? = null

    @JsonName("route")
    private var route: Route? = null

    @JsonName("id")
    private var id: Int? = 0

    @JsonName("description")
    private var description: String? = ""

    @JsonName("price")
    private var price: String? = "0.0"

    @JsonName("name")
    private var name: String? = ""

    @JsonName("duration_description")
    private var durationDescription: String? = ""

    @JsonName("min_km")
    private var minKm: String? = "0.0"

    @JsonName("max_km")
    private var maxKm: String? = "0.0"

    @JsonName("ticket_type")
    private var ticketType: String? = ""

    override fun afterRead() {
        // Fails early if the price is not a valid number
        val price = this.price
        if (!price.isNullOrEmpty()) {
            price.toDouble()
        }
    }

    fun getDepartureStop(): StopTime? {
        return departure
    }

    fun getDescription(): String? {
        return description
    }

    fun getDestinationStop(): StopTime? {
        return destination
    }

    fun getId(): Int? {
        return id
    }

    fun getName(): String? {
        return name
    }

    /**
     * Returned as the raw string that afterRead checked; callers must parse it themselves.
     */
    fun getPrice(): String? {
        return price
    }

    fun getPurchaseRequiredFields(): ArrayList<String>? {
        return purchaseRequiredFields
    }

    fun getRoute(): Route? {
        return route
    }

    fun getTripConditionsUrl(): String? {
        return tripConditionsUrl
    }

    fun getAgency(): Vendor? {
        return agency
    }

    /**
     * Has no initial value, so it is null unless the JSON sets it.
     */
    fun getCoupon(): Boolean? {
        return isCoupon
    }

    override fun beforeWrite() {
    }

    companion object
}
