/*
 * Holds one trip record read from JSON through Gson field names. The raw created timestamp is kept
 * as a string, and afterRead turns it into parsedDate.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import it.fenvivo.generic.utils.GsonWrapper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TripRecord : GsonWrapper.Companion.JsonHooks {
    companion object {
        @JvmField
        val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSz", Locale.ITALY)
    }

    /**
     * Gson skips transient fields, so parsedDate is never read from or written to the JSON.
     */
    @Transient
    var parsedDate: Date? = null

    @SerializedName("id")
    private var id = ""
    @SerializedName("created")
    private var created = ""
    @SerializedName("modified")
    private var modified = ""
    @SerializedName("start")
    private var start = ""
    @SerializedName("is_over")
    private var isOver: Boolean? = false
    @SerializedName("travel_distance")
    var travelDistance: Double? = 0.toDouble()
        private set
    @SerializedName("points_earned")
    var pointsEarned: Double? = 0.toDouble()
        private set

    @SerializedName("owner")
    private lateinit var owner: Owner
    @SerializedName("last_position")
    private var lastPosition: LastPosition? = null
    @SerializedName("extra_data")
    private lateinit var extraData: Any

    override fun beforeWrite() {

    }

    /**
     * Trims the fractional seconds to three digits before parsing, so ".123456" becomes ".123",
     * because SimpleDateFormat reads the S field as a millisecond count. An empty created leaves
     * parsedDate null, and a non-matching string throws ParseException.
     */
    override fun afterRead() {
        if (!created.isNullOrEmpty()) parsedDate = dateFormat.parse(created.replaceFirst(Regex("(\\.\\d{3})\\d+"), "$1"))
    }





    data class Owner(
        @SerializedName("id")
        val id: Int? = 0,
        @SerializedName("username")
        val username: String? = ""
    )
    data class LastPosition(
        @SerializedName("type")
        val type: String? = "",
        @SerializedName("coordinates")
        val coordinates: List<Double>? = null
    )
}
