/*
 * Models one validation record read by Gson, with an optional nested BusDetails. After reading,
 * afterRead turns the validation_date string into a Date, and compareTo orders records by that
 * Date, so records sort by time once the hook has filled date.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import it.fenvivo.generic.utils.GsonWrapper
import java.util.Date

class ValidationRecord : GsonWrapper.Companion.JsonHooks, Comparable<ValidationRecord> {

    @SerializedName("id")
    private var id = ""
    @SerializedName("validation_type")
    private var validationType = ""
    @SerializedName("validation_date")
    private var validationDate = ""
    @SerializedName("bus")
    val bus: ValidationRecord.BusDetails? = null;
    /**
     * Transient, so Gson neither reads nor writes it; it stays null until afterRead parses
     * validationDate.
     */
    @Transient
    var date: Date? = null
    @SerializedName("validation_position")
    private var validationPosition : StopTime? = null

    override fun afterRead() {
        if (validationDate.isNullOrEmpty()) return
        date = DateUtils.parseDate(validationDate!!, "yyyy-MM-dd HH:mm:ss")
    }

    override fun beforeWrite() {

    }

    /**
     * A record without a date counts as smaller and is checked first: null against anything gives
     * -1, a dated record against an undated one gives 1, otherwise Date order decides.
     */
    override fun compareTo(other: ValidationRecord): Int {
        val f = date
        if (null == f) return -1
        val otherDate = other.date
        if (null == otherDate) return 1
        return f.compareTo(otherDate)
    }

    class BusDetails {
        @SerializedName("id")
        private var id =""
        @SerializedName("enabled")
        private var enabled: Boolean? = false
        @SerializedName("enabled_validation")
        private var enabledValidation: Boolean? = true
        @SerializedName("end_validation_block")
        private var endValidationBlock = ""
        @SerializedName("check_string")
        private var checkString = ""
        @SerializedName("end_check_string")
        private var endCheckString= ""
        @SerializedName("agency")
        private var agency = ""

        fun getCheckString(): String? {
            return checkString
        }

        fun getId(): String? {
            return id
        }
    }
}
