/*
 * Holds one push message read from JSON with Gson, using the read and write hooks of GsonWrapper.
 * Only the message text is exposed. After reading, afterRead passes the three timestamps through
 * DateUtils.
 */
package unnamed

import com.google.gson.annotations.SerializedName

import it.fenvivo.generic.utils.GsonWrapper

class PushMessage : GsonWrapper.Companion.JsonHooks {
    /**
     * Every field starts as an empty string or 0 and is nullable, because the JSON may hold null.
     */
    @SerializedName("start")
    private var startDate: String? = ""

    @SerializedName("end")
    private var endDate: String? = ""

    @SerializedName("message")
    private var message: String? = ""

    @SerializedName("action")
    private var action: String? = ""

    @SerializedName("priority")
    private var priority: Int? = 0

    @SerializedName("created")
    private var created: String? = ""

    @SerializedName("app")
    private var app: String? = ""

    @SerializedName("platform")
    private var platform: String? = ""

    override fun beforeWrite() {

    }

    fun getMessage() = message

    /**
     * Each non-null, non-empty timestamp is passed to DateUtils.parseDate with a pattern ending in
     * a literal 'Z'. The string fields themselves stay unchanged.
     */
    override fun afterRead() {
        startDate?.let {
            if (it.isNotEmpty())
                DateUtils.parseDate(it, "yyyy-MM-dd'T'HH:mm:ss'Z'")
        }
        endDate?.let {
            if (it.isNotEmpty())
                DateUtils.parseDate(it, "yyyy-MM-dd'T'HH:mm:ss'Z'")
        }
        created?.let {
            if (it.isNotEmpty())
                DateUtils.parseDate(it, "yyyy-MM-dd'T'HH:mm:ss'Z'")
        }
    }
}
