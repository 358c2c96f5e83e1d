@file:JvmName("PlacesHolder")

package unnamed

/**
 * Must be assigned before first read, or access throws.
 */
lateinit var placesClient: uq0
