/*
 * Parses the reply to creating a trip record. The data object has an id, an owner, timestamps, a
 * finished flag and the last position. Only the data object and its id are readable from outside.
 */
package it.fenvivo.generic.rest.response.fut

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField
import unnamed.TripRecord

class CreateTravelRecordResponse : Response() {

    @JsonField("data")
    private var _data: Data? = null
    val data: Data?
        get() = _data


    class Data {


        /**
         * Starts as an empty string rather than null.
         */
        @JsonField("id")
        private var _id: String = ""
        fun getId(): String {
            return _id
        }

        /**
         * Owner is declared in the outer response class, not inside Data, and starts as an empty
         * instance.
         */
        @JsonField("owner")
        private var _owner: Owner = Owner()

        @JsonField("created")
        private var _created: String = ""
        @JsonField("modified")
        private var _modified: String = ""
        @JsonField("start")
        private var _start: String = ""

        @JsonField("is_over")
        private var _isOver: Boolean? = false

        /**
         * Uses the LastPosition type nested in TripRecord, and stays null unless the reply has
         * last_position.
         */
        @JsonField("last_position")
        private var _lastPos: TripRecord.LastPosition? = null
    }

    class Owner {
        @JsonField("id")
        private var _id: Int? = 0

        @JsonField("username")
        private var _username: String = ""


    }
}
