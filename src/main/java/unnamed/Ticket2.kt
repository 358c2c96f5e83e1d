/*
 * Holds one purchased ticket as read from JSON, together with nested carnet, alert, expiration and
 * bike-sharing details. Dates arrive as strings in "yyyy-MM-dd HH:mm:ss" form, and the afterRead
 * hook turns them into the transient Date fields. So isUsable and hasValidityStarted see real
 * dates only after afterRead has run; before that, every Date is null.
 */
package unnamed

import it.fenvivo.generic.utils.GsonWrapper
import java.util.Date

class Ticket2 : GsonWrapper.Companion.JsonHooks {


    class Carnet {
        /**
         * Counts and numbers are kept as strings, and the counts default to "0" when the JSON
         * omits them.
         */
        @JsonKey("id")
        var id: String = "0"

        @JsonKey("name")
        var name: String = ""

        @JsonKey("custom_ticket_number")
        var customTicketNumber: String = ""

        @JsonKey("ticket_number")
        var ticketNumber: String = "0"

        @JsonKey("items_remaining")
        var itemsRemaining: String = "0"

        @JsonKey("total_tickets")
        var totalTickets: String = "0"

        @JsonKey("ticket_name")
        var ticketName: String = ""
    }

    class Alert {
        @JsonKey("message")
        var message: String = ""

        @JsonKey("action")
        var action: String = ""
    }

    class ExpirationInfo {
        @JsonKey("key")
        var key: String = ""

        @JsonKey("value")
        var value: String = ""

        @JsonKey("expiration_policy")
        var expirationPolicy: String = ""
    }

    /**
     * These raw date strings are what gets serialized; a null or empty value leaves the matching
     * Date field null.
     */
    @JsonKey("created_at")
    private var createdAt: String? = ""

    @JsonKey("validity_starting_date")
    private var validityStart: String? = ""

    @JsonKey("validity_expiration_date")
    private var validityExpiration: String? = ""

    @JsonKey("validation_date")
    private var validationDate: String? = ""

    /**
     * These are transient, so they are never serialized; they are set only by afterRead, since the
     * class is final and the setters are protected.
     */
    @Transient
    var createdDate: Date? = null
        protected set

    @Transient
    var validityStartsAt: Date? = null
        protected set

    @Transient
    var validityEndsAt: Date? = null
        protected set

    @Transient
    var validatedAt: Date? = null
        protected set

    @JsonKey("id")
    var id = ""

    @JsonKey("product")
    var product: Ticket? = null

    @JsonKey("name")
    var name = ""

    @JsonKey("surname")
    var surname = ""

    @JsonKey("notes")
    var notes = ""

    @JsonKey("ticket_number")
    var ticketNumber = ""

    @JsonKey("number_within_carnet")
    var numberWithinCarnet = ""

    @JsonKey("validated")
    var validated: Boolean? = false

    /**
     * Property initializers run in declaration order. So expired copies validated's false,
     * transferred copies expired, and transferable copies transferred. All of them start false
     * unless the JSON sets them.
     */
    @JsonKey("expired")
    var expired: Boolean? = validated

    @JsonKey("invoice_id")
    var invoiceId = ""

    @JsonKey("transferred")
    var transferred: Boolean? = expired

    @JsonKey("qrcode_string")
    var qrCodeString = ""

    @JsonKey("image")
    var imageUrl: String? = null

    @JsonKey("validations")
    var validations: java.util.ArrayList<ValidationRecord>? = null

    @JsonKey("desired_departure")
    var desiredDeparture: StopTime? = null

    @JsonKey("desired_destination")
    var desiredDestination: StopTime? = null

    @JsonKey("carnet")
    var carnet: Carnet? = null

    @JsonKey("alerts")
    var alerts: java.util.ArrayList<Alert>? = null

    @JsonKey("expiration_desc")
    var expirationInfo: ExpirationInfo? = null

    @JsonKey("transferable")
    var transferable: Boolean? = transferred

    /** Name of a place a bike trip started or ended at (bike-sharing purchases). */
    class TripPlace {
        class Place {
            @JsonKey("name")
            var name: String? = null
        }

        @JsonKey("place")
        var place: Place? = null
    }

    /** Bike-sharing details: unlock code and the operator's name. */
    class Details {
        @JsonKey("code")
        var code: String? = null

        @JsonKey("vendor_name")
        var vendorName: String? = null
    }

    /** A title/value line the server adds for an active purchase. */
    class Info {
        @JsonKey("title")
        var title: String? = null

        @JsonKey("value")
        var value: String? = null
    }

    @JsonKey("commercial_agreement")
    var commercialAgreement: Boolean? = null

    @JsonKey("trip_start")
    var tripStart: TripPlace? = null

    @JsonKey("trip_end")
    var tripEnd: TripPlace? = null

    @JsonKey("details")
    var details: Details? = null

    @JsonKey("info")
    var info: Info? = null

    /**
     * A validated ticket is usable unless expired is true, and a null expired counts as usable. An
     * unvalidated ticket needs both bounds parsed and the current time strictly between them. For
     * example, an unvalidated ticket with no start date is never usable.
     */
    fun isUsable(): Boolean {
        return if (validated == true) expired != true else {
            val validityStartsAt: Date? = validityStartsAt
            val validityEndsAt: Date? = validityEndsAt
            val now = Date()

            validityStartsAt != null && validityEndsAt != null && validityStartsAt.before(
                now
            ) && validityEndsAt.after(now)
        }
    }

    /**
     * Unlike isUsable, a missing start date counts as already started.
     */
    fun hasValidityStarted(): Boolean {
        val startsAt = validityStartsAt

        return startsAt == null || startsAt.before(Date())
    }

    /**
     * Nothing is converted back before writing, so the original date strings are written
     * unchanged.
     */
    override fun beforeWrite() {
    }

    override fun afterRead() {
        // Empty strings are skipped so parseDate only sees real values.
        createdAt?.let {
            if (it.isNotEmpty())
                createdDate = DateUtils.parseDate(it, "yyyy-MM-dd HH:mm:ss")
        }
        if (!validityStart.isNullOrEmpty()) {
            validityStartsAt = DateUtils.parseDate(validityStart!!, "yyyy-MM-dd HH:mm:ss")
        }

        if (!validityExpiration.isNullOrEmpty()) {
            validityEndsAt =
                DateUtils.parseDate(validityExpiration!!, "yyyy-MM-dd HH:mm:ss")
        }

        if (!validationDate.isNullOrEmpty()) {
            validatedAt = DateUtils.parseDate(validationDate!!, "yyyy-MM-dd HH:mm:ss")
        }

        // Sorts the validations in place by ValidationRecord's natural ordering, which the
        // language requires for sort() on this list.
        validations?.let {
            if (!it.isEmpty()) {
                it.sort()
            }
        }
    }
}
