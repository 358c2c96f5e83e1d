/*
 * Plain holder: timestamp, coordinates and travelDistance default to zero and userActivity to
 * empty. The optional readings stay null until they are set.
 */
package unnamed

/** One tracked position of a travel record, queued (as JSON) for RegisterPositionsWorker to send. */
class RegisterPositionData {
    var timestamp: Long = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var precision: Float? = null
    var direction: Float? = null
    var altitude: Double? = null
    var speed: Float? = null
    var travelDistance: Double = 0.0
    var userActivity: String = ""
    var inVehicle: Boolean? = null
}
