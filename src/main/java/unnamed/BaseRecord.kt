/*
 * Declares an abstract subtype of AbstractEntity with no members of its own.
 */
package unnamed

abstract class BaseRecord : AbstractEntity()
