/*
 * Formats epoch milliseconds as zero-padded 24-hour time in the device's default time zone, for
 * example 09:05.
 */
package unnamed

import java.util.Calendar

class TimeFormatter {

    companion object {

        fun formatTime(time: Long): String {
            val cal = Calendar.getInstance()
            cal.timeInMillis = time
            return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        }
    }
}
