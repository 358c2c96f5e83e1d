/*
 * Wraps a string-to-string map as the data a Payload carries.
 */
package unnamed

class MapPayload(data: Map<String, String>): Payload<Map<String, String>>(data) {
}
