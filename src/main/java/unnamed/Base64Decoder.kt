/*
 * Decodes Base64 text with the platform decoder's default flags and reads the resulting bytes as a
 * UTF-8 string.
 */
package unnamed

import android.util.Base64
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

class Base64Decoder {
    companion object {
        @JvmStatic
        fun decodeBase64(encoded: String): String {
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            return String(bytes, Charsets.UTF_8)
        }
    }
}
