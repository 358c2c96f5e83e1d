/*
 * Data holder for one route type, id and name, filled from JSON.
 */
package unnamed

/** A route type (bus, tram, ...) of the transit API, shown as a tab of the lines screen. */
class RouteType {
    @JsonName("id")
    var id: Int? = null

    @JsonName("name")
    var name: String? = null
}
