/*
 * Computes a SHA-1 digest of each signing certificate of the running app's own package,
 * Base64-encodes each digest and joins the results with ':'. It returns an empty string if the
 * package lookup fails or SHA-1 is unavailable.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.jvm.JvmStatic

object AppSignatures {

    @JvmStatic
    fun getSignatureSha1(ctx: Context) : String {
        try {
            val info = ctx.packageManager.getPackageInfo(
                ctx.packageName,
                    PackageManager.GET_SIGNATURES)
            val signatures = info.signatures!!
            val sb = StringBuilder()
            val md = MessageDigest.getInstance("SHA1")
            for (i in signatures.indices) {
                md.update(signatures[i].toByteArray())
                // digest() also resets md, so each certificate is hashed on its own rather than
                // chained. Base64.DEFAULT ends each encoded digest with a newline, which then
                // comes just before the ':'.
                sb.append(Base64.encodeToString(md.digest(), Base64.DEFAULT))
                sb.append(":")
            }
            // drop the trailing separator
            if (sb.isNotEmpty()) {
                sb.setLength(sb.length - 1)
            }
            return sb.toString();
        }
        catch (e: PackageManager.NameNotFoundException) {}
        catch (e: NoSuchAlgorithmException) {}
        return ""
    }
}
