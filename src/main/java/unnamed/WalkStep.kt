/*
 * Gson data holder with one nullable field, bound to the JSON key streetName.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/** One walking step of a planner leg ("steps"): the street it follows. */
class WalkStep {
    @SerializedName("streetName")
    var streetName: String? = null
}
