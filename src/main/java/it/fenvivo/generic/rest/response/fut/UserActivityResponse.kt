/*
 * Parses one user activity. The data object has an id, trip links, timestamps, travel mode,
 * distance, duration and figures such as CO2, kcal and average speed. Only the data object and its
 * id are readable. selectedId is not mapped from JSON and stays null until something assigns it.
 */
package it.fenvivo.generic.rest.response.fut

import it.fenvivo.generic.rest.response.base.Response
import unnamed.JsonField

class UserActivityResponse : Response() {

    @JsonField("data")
    private var _data: Data? = null
    val data: Data?
        get() = _data

    var selectedId: String? = null

    class Data {

        @JsonField("id")
        private var _id: String = ""
        fun getId(): String {
            return _id
        }

        /**
         * Typed as Any so that the field can take whatever JSON shape transit_trip has; the end
         * field below uses the same approach.
         */
        @JsonField("transit_trip")
        private var _transitTripId: Any = Any()

        @JsonField("created")
        private var _created: String = ""
        @JsonField("modified")
        private var _modified: String = ""
        @JsonField("start")
        private var _start: String = ""
        @JsonField("end")
        private var _end: Any = Any()

        @JsonField("is_over")
        private var _isOver: Boolean? = false

        @JsonField("travel_mode")
        private var _travelMode: String = ""

        @JsonField("travel_distance")
        private var _travelDistance: Double? = 0.0

        @JsonField("travel_time")
        private var _travelTime: Int? = 0

        /**
         * co2, kcal and avg_speed are held as strings, not numbers.
         */
        @JsonField("co2")
        private var _co2: String = ""

        @JsonField("kcal")
        private var _kcal: String = ""

        @JsonField("avg_speed")
        private var _avgSpeed: String = ""

        /**
         * Fields are initialised in order, so this copies _travelTime while it is still 0. The
         * default is therefore 0 until activity_sequence is parsed.
         */
        @JsonField("activity_sequence")
        private var _sequence: Int? = _travelTime

        @JsonField("travel_record")
        private var _tripId: String = ""
    }
}
