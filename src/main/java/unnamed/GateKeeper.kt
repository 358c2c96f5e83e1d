/*
 * Immutable pair of a name and a Boolean, compared by content.
 */
package unnamed

data class GateKeeper(val name: String, val value: Boolean)
