/*
 * Data holder whose four nullable fields carry their JSON keys in @JsonName; each starts as null.
 */
package unnamed

/** The user's rewards wallet: travelled distance and time, level and count. */
class Wallet {
    @JsonName("distance")
    var distance: Int? = null

    @JsonName("duration")
    var duration: Int? = null

    @JsonName("level_name")
    var levelName: String? = null

    @JsonName("count")
    var count: Int? = null
}
