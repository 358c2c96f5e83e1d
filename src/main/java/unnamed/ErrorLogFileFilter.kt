/*
 * Accepts file names made of error_log_, one or more digits and a json ending, such as
 * error_log_12.json.
 */
package unnamed

import java.io.File
import java.io.FilenameFilter

object ErrorLogFileFilter : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean {
        val regex = String.format("^%s[0-9]+.json$", "error_log_").toRegex()
        if (regex.matches(input = name)) {
            return true
        }
        return false

    }
}
