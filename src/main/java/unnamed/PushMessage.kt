package unnamed

import it.fenvivo.generic.utils.GsonWrapper

/**
 * Payload of a push notification read from JSON. Every field defaults to empty or zero, so a
 * missing key never leaves a field unset.
 */
class PushMessage : GsonWrapper.Companion.JsonHooks {
    @f90("start")
    private var startDate: String? = ""

    @f90("end")
    private var endDate: String? = ""

    @f90("message")
    private var message: String? = ""

    @f90("action")
    private var action: String? = ""

    @f90("priority")
    private var priority: Int? = 0

    @f90("created")
    private var created: String? = ""

    @f90("app")
    private var app: String? = ""

    @f90("platform")
    private var platform: String? = ""

    override fun beforeWrite() {

    }

    fun getMessage() = message

    override fun afterRead() {
        // A null or empty date is skipped and never handed to the parser. Non-empty values are
        // parsed as UTC timestamps, such as 2024-01-31T08:00:00Z.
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
