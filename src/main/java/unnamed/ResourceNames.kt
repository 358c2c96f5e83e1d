/*
 * Formats a resource ID as "@pkg:type/name", or as "@type/name" for IDs in the app package 0x7f.
 * When no Resources are given, or in the safe variant when the ID is unknown, it returns "#"
 * followed by the hex ID, for example "#7f0a0012".
 */
package unnamed

import android.content.res.Resources

object ResourceNames {

    @JvmStatic
    @Throws(Resources.NotFoundException::class)
    fun getResourceName(resources: Resources?, resourceId: Int): String {
        if (resources == null) {
            return toHexId(resourceId)
        }
        val packageId = getPackageId(resourceId)
        var sep = ":"
        var pkg = ""
        if (packageId != 0x7f) {
            pkg = resources.getResourcePackageName(resourceId)
        } else {
            sep = ""
        }
        val type = resources.getResourceTypeName(resourceId)
        val name = resources.getResourceEntryName(resourceId)
        // The capacity counts the "@" and "/" plus the length of each part, so the builder never
        // needs to grow.
        return StringBuilder(1 + pkg.length + sep.length + type.length + 1 + name.length)
                .append("@").append(pkg).append(sep).append(type).append("/").append(name).toString()
    }

    @JvmStatic
    fun getResourceNameSafe(resources: Resources?, resourceId: Int): String {
        return try {
            val name = getResourceName(resources, resourceId)
            name
        } catch (e: Resources.NotFoundException) {
            toHexId(resourceId)
        }
    }

    private fun toHexId(resId: Int) =  "#" + Integer.toHexString(resId)

    /**
     * The top byte of the ID is the package ID: 0x7f0a0012 shifted right by 24 gives 0x7f.
     */
    private fun getPackageId(resId: Int) = resId.ushr(24).and(0x0ff)
}
