/*
 * Exposes the Google and Huawei objects of a ServicePair, untyped, for subclasses to wrap.
 */
package unnamed

/** Base of an xms adapter object: it holds the Google or the Huawei object that does the work. */
open class MapOverlay(private val services: ServicePair) {
    fun getGms(): Any? = services.gms

    fun getHms(): Any? = services.hms
}
