/*
 * Holds the four crowding fields read from JSON by their serialized names; all are nullable
 * strings defaulting to empty.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class Crowding(
    @SerializedName("status")
    val status: String? = "",

    @SerializedName("message")
    val message: String? = "",

    @SerializedName("color")
    val color: String? = "",

    @SerializedName("mode_message")
    val modeMessage: String? = ""
)
