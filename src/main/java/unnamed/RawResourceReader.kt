/*
 * Reads a raw resource as text line by line and appends the lines with no separator, so line
 * breaks are lost: lines "ab" and "cd" give "abcd".
 */
package unnamed

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * A utility method that uses a BufferedReader to read
 * strings from raw resources.
 */
fun readRawResource(ctx: Context, resId: Int): String {
    val builder = StringBuffer()

    try {
        BufferedReader(InputStreamReader(ctx.resources.openRawResource(resId))).use { reader ->
            var line: String?
            while (true) {
                line = reader.readLine()

                if (line == null) break

                builder.append(line)
            }
        }
    } catch (e: IOException) {
        // On IOException the trace is printed and the lines read so far are returned.
        e.printStackTrace()
    }

    return builder.toString()
}
