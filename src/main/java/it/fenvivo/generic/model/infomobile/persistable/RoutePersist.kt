/*
 * Persists a route as an ObjectBox entity. It is built from a Route by copying its identifiers and
 * display fields, and it links the agency through a ToOne relation that is resolved from the store
 * set in __boxStore.
 */
package it.fenvivo.generic.model.infomobile.persistable

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.relation.ToOne
import it.fenvivo.generic.model.infomobile.Agency
import unnamed.JsonField
import unnamed.Route

@Entity
class RoutePersist {
    @JsonField("id")
    var id : Long = 0

    @JsonField("route_id")
    var routeId : String = ""

    @JsonField("headsign")
    var headsign : String = ""

    @JsonField("color")
    var color : String? = null

    @JsonField("long_name")
    var longName : String? = null

    @JsonField("short_name")
    var shortName : String? = null

    @JsonField("agency")
    @JvmField
    var agency: ToOne<Agency> = ToOne(this, RoutePersistEntityInfo.agencyRelation)

    /** Set by RoutePersistCursor so that the agency relation can be resolved from the store. */
    @Transient
    @JvmField
    var __boxStore: BoxStore? = null

    constructor()

    constructor(route: Route) {
        // A missing route id is stored as an empty string, since routeId is non-null.
        routeId = route.routeId ?: ""
        color  = route.color
        longName = route.longName
        shortName = route.shortName
        // Only the first headsign is kept; a null or empty headsigns list throws here.
        headsign = route.headsigns!![0]
        agency.target = route.agency
    }

}
