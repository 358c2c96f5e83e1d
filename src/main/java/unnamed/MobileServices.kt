/*
 * Picks the services at run time by whether an HMS class can be loaded.
 */
package unnamed

/** Which mobile services the app runs on: Huawei's (HMS) or Google's. */
object MobileServices {
    /** True when the Huawei HMS SDK is part of the app (the Huawei build); Google's services otherwise. */
    @JvmStatic
    fun isHms(): Boolean {
        return try {
            // Only the class is looked up. Its absence throws ClassNotFoundException, which is
            // read as Google's services.
            Class.forName("com.huawei.hms.api.HuaweiApiAvailability")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
