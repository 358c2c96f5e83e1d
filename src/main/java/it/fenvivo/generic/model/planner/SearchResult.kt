/*
 * Stores a place picked in a planner search as an ObjectBox entity that also maps to JSON.
 * Position and viewport are kept as coordinate strings through GeoUtils. They are exposed as
 * LatLng and LatLngBounds properties that parse on each read and format on each write. Results are
 * ordered by timeOfSave, and companion factories build the current-position and not-set
 * placeholders.
 */
package it.fenvivo.generic.model.planner

import io.objectbox.annotation.Entity
import it.fenvivo.generic.utils.GsonWrapper
import org.xms.g.maps.model.LatLng
import org.xms.g.maps.model.LatLngBounds
import unnamed.GeoUtils
import unnamed.JsonField

@Entity
class SearchResult: GsonWrapper.Companion.JsonHooks, Comparable<SearchResult> {

    var id: Long = 0

    @JsonField("timeOfSave")
    var timeOfSave:Long = 0

    @JsonField("positionAsString")
    var positionAsString: String? = null

    /**
     * Null when the string is null or empty; assigning null leaves the previous string in place
     * rather than clearing it.
     */
    var position:LatLng?
        get() {
            return if(positionAsString.isNullOrEmpty())
                null
            else
                GeoUtils.parseLatLng(positionAsString!!)
        }
        set(position) {
            if(position != null)
                positionAsString = GeoUtils.toCoordinateString(position)
        }

    @JsonField("viewport_north_east_string")
    var viewportNorthEastString: String? = null

    @JsonField("viewport_south_west_string")
    var viewportSouthWestString: String? = null

    /**
     * Non-null only when both corner strings are present and both parse; LatLngBounds takes the
     * south-west corner first. As with position, assigning null keeps the old corners.
     */
    var viewport:LatLngBounds?
        get() {
            if(!viewportNorthEastString.isNullOrEmpty() && !viewportSouthWestString.isNullOrEmpty()) {
                val neLatLng  = GeoUtils.parseLatLng(viewportNorthEastString!!)
                val swLatLng = GeoUtils.parseLatLng(viewportSouthWestString!!)
                return if(swLatLng == null || neLatLng == null)
                    null
                else
                    LatLngBounds(swLatLng, neLatLng)
            }
            return null
        }
        set(value) {
            if(value != null) {
                viewportNorthEastString = GeoUtils.toCoordinateString(value.northeast)
                viewportSouthWestString = GeoUtils.toCoordinateString(value.southwest)
            }
        }

    @JsonField("is_not_set")
    var isSet: Boolean = true

    @JsonField("placeId")
    var placeId : String? = null

    @JsonField("primaryText")
    var primaryText : String? = null

    @JsonField("secondaryText")
    var secondaryText : String? = null

    @JsonField("is_my_position")
    var isMyPosition:Boolean = false

    @JsonField("place_type")
    var placeType: String? = null

    constructor()
    constructor(placeId: String?,  primaryText: String?, secondaryText:String?,position:LatLng?, viewport: LatLngBounds?, placeType: String?) {
        this.placeId = placeId
        this.primaryText = primaryText
        this.secondaryText = secondaryText
        this.position = position
        this.viewport = viewport
        this.placeType = placeType
        this.isSet =  true
    }
    /**
     * Copies place, text, position, viewport and flags; id, timeOfSave and placeType are not
     * copied and keep their defaults.
     */
    constructor(result:SearchResult) {
        this.placeId = result.placeId
        this.primaryText = result.primaryText
        this.secondaryText = result.secondaryText
        this.position = result.position
        this.isMyPosition = result.isMyPosition
        this.viewport = result.viewport
        this.isSet = result.isSet
    }

    /**
     * Re-parses and re-formats positionAsString after JSON reading, so it takes the form
     * GeoUtils.toCoordinateString writes; an unparsable value stays as it is, since the setter
     * ignores null.
     */
    override fun afterRead() {
        if(positionAsString != null)
            position = GeoUtils.parseLatLng(positionAsString!!)
    }

    override fun beforeWrite() {}


    /**
     * Ascending by save time, so a sorted list runs from oldest to newest.
     */
    override fun compareTo(other: SearchResult): Int {
        return timeOfSave.compareTo(other.timeOfSave)
    }

    companion object {
        const val TYPE_BUS_STOP = "bus_stop"
        const val TYPE_STREET_ADDRESS = "street_address"

        fun createCurrentPosition() : SearchResult {
            val searchResult = SearchResult()
            searchResult.isMyPosition = true
            searchResult.isSet = true
            return searchResult
        }

        fun createNotSet() : SearchResult {
            val searchResult = SearchResult()
            searchResult.isSet = false
            return searchResult
        }
    }

    /**
     * For primary A and secondary B this gives "A, B"; with either one empty it gives the other,
     * and with both empty it gives an empty string.
     */
    val displayText: String get() {
        return if(primaryText.isNullOrEmpty()) {
            secondaryText ?: ""
        } else if(secondaryText.isNullOrEmpty()) {
            primaryText!!
        } else {
            primaryText + ", " + secondaryText
        }
    }

     val isBusStop: Boolean get() {
        return placeType == TYPE_BUS_STOP
    }

}
