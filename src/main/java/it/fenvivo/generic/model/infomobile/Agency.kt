/*
 * A locally stored agency record whose fields are filled from the JSON keys named in JsonField.
 * Most setters are private, so values come from that mapping or from the copy constructor.
 */
package it.fenvivo.generic.model.infomobile

import io.objectbox.annotation.Entity

import unnamed.JsonField

/**[Entity]
 * Agency
 */
@Entity
class Agency{
    @JsonField("idDb")
    var idDb: Long = 0

    @JsonField("url")
    var url: String? = ""
        private set

    @JsonField("timezone")
    var timezone: String? = ""
        private set

    @JsonField("lang")
    var lang: String? = "IT"
        private set

    @JsonField("phone")
    var phone: String? = ""
        private set

    @JsonField("fare_url")
    var fareUrl: String? =""
        private set

    @JsonField("id")
    var id: Int? = null
        private set

    @JsonField("feed")
    var feed: Int? = null
        private set

    @JsonField("agency_id")
    var agencyId: String? = null
        private set

    @JsonField("name")
    var name: String? = null
        private set



    constructor()

    /**
     * Copies every mapped field except idDb, which keeps its default of 0 in the copy.
     */
    constructor(agency: Agency) : this() {
        id = agency.id
        feed = agency.feed
        agencyId = agency.agencyId
        name = agency.name
        url = agency.url
        timezone = agency.timezone
        lang = agency.lang
        phone = agency.phone
        fareUrl = agency.fareUrl
    }
}
