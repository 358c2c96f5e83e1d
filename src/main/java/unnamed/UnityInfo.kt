/*
 * Holds a class name that threads share and tests whether it starts with "Unity.".
 */
package unnamed

object UnityInfo {
    @Volatile
    @JvmStatic
    var className: String? = null

    fun isUnityClass(): Boolean {
        val cls: String? = className
        return cls != null && cls.startsWith("Unity.")
    }
}
