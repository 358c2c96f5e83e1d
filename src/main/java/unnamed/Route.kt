/*
 * Models a transit route filled from JSON fields, with public properties settable only inside the
 * class and the nested extraData's message exposed as routeMessage. Routes compare equal by
 * routeId alone, and the companion maps a type code to an icon drawable.
 */
package unnamed

import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Agency

class Route {

    @JsonField("id")
    var id: Long? = null
        private set

    @JsonField("route_id")
    var routeId: String? = null
        private set

    @JsonField("color")
    var color: String? = null
        private set

    @JsonField("long_name")
    var longName: String? = null
        private set

    @JsonField("short_name")
    var shortName: String? = null
        private set

    @JsonField("agency")
    var agency: Agency? = null
        private set

    @JsonField("agency__name")
    var agencyName: String? = null
        private set

    @JsonField("type")
    var type: Int? = null
        private set

    @JsonField("headsigns")
    var headsigns: ArrayList<String>? = null
        private set

    @JsonField("extra_data")
    private var extraData: ExtraData? = null

    /**
     * Null when the JSON had no extra_data.
     */
    val routeMessage: String?
        get() = extraData?.message

    class ExtraData(){
        @JsonField("route_color")
        private var routeColor: String? = null

        @JsonField("route_order")
        private var routeOrder: Int = 0

        @JsonField("route_message")
        var message: String? = null
            private set
    }

    constructor()

    /**
     * Copies routeId, color, both names, headsigns into a new list and agency into a new Agency;
     * id, type, agencyName and extraData stay null, and null headsigns make the !! throw.
     */
    constructor(route: Route) : this() {
        this.routeId = route.routeId
        this.color = route.color
        this.longName = route.longName
        this.shortName = route.shortName
        this.headsigns = ArrayList(route.headsigns!!)
        this.agency = route.agency?.let { Agency(it) }
    }

    override fun equals(other: Any?): Boolean {
        return other is Route && other.routeId == routeId
    }

    /**
     * A constant hash always agrees with the routeId-only equals.
     */
    override fun hashCode(): Int {
        return 2
    }

    companion object {

        // Maps a route type code to the drawable resource of its icon.
        fun getIconRes(integer: Int?) = when (integer) {
            // A null type or an unlisted code such as 3 falls to the bus icon.
            2 -> R.drawable.ic_route_train
            1 -> R.drawable.ic_route_metro
            4, 6 -> R.drawable.ic_route_ferry
            7 -> R.drawable.ic_route_funicular
            5, 0 -> R.drawable.ic_route_tram
            else -> R.drawable.ic_route_bus
        }
    }
}
