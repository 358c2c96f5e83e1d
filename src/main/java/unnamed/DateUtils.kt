/*
 * Converts between date strings and Date values with SimpleDateFormat, using the default locale
 * for month and day names. Each call builds a new formatter. parseDate and formatDate apply a time
 * zone that defaults to Europe/Rome. No method lets an error escape: each one passes the exception
 * to Logger and returns the input text or null. formatTimestamp goes through formatDate, so it
 * uses the same default zone.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateUtils {

    companion object {
        /**
         * @param inFormat for example "yyyyMMdd"
         * @param outFormat for example "dd MMMM yyyy"
         */
        fun convertDateFormat(inDateString : String, inFormat: String, outFormat: String) : String
        {
            try {
                // Neither formatter is given a time zone, so both use the device default and the
                // wall-clock value is carried over unchanged.
                val iformatter = SimpleDateFormat(inFormat, Locale.getDefault())
                var oformatter = SimpleDateFormat(outFormat, Locale.getDefault())

                val inDateValue = iformatter.parse(inDateString)
                return oformatter.format(inDateValue)
            } catch (e:Exception)
            {
                Logger.logException(e)
            }

            // Reached only after an exception, so callers get the input text back unconverted.
            return inDateString
        }

        fun parseDate(inDateString : String, pattern : String, timeZoneString: String = "Europe/Rome") : Date?
        {
            var result : Date? = null

            try {
                val iformatter = SimpleDateFormat(pattern, Locale.getDefault())

                // A trailing Z is read as UTC and timeZoneString is ignored; any other string is
                // read in the given zone.
                if(inDateString.endsWith("Z") == true) {
                    val tz = TimeZone.getTimeZone("GMT")
                    iformatter.timeZone = tz //Needed to consider the Z as a timezone
                }
                else {
                    // An unknown zone ID makes TimeZone fall back to GMT rather than fail.
                    val defaultTimeZone = TimeZone.getTimeZone(timeZoneString)
                    iformatter.timeZone = defaultTimeZone
                }

                result = iformatter.parse(inDateString)
            } catch (e:Exception)
            {
                Logger.logException(e)
            }

            return result
        }

        fun formatDate(date : Date?, pattern : String, timeZoneString: String = "Europe/Rome") : String?
        {
            var result : String? = null

            try {
                val oformatter = SimpleDateFormat(pattern, Locale.getDefault())

                val defaultTimeZone = TimeZone.getTimeZone(timeZoneString)
                oformatter.timeZone = defaultTimeZone

                result = oformatter.format(date)
            } catch (e:Exception)
            {
                Logger.logException(e)
            }

            return result
        }

        /**
         * @param timestamp expressed as milliseconds since epoch time, like System::currentTimeMillis
         */
        fun formatTimestamp(timestamp: Long) : String? {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestamp
            // The pattern has no zone field, so the text shows Europe/Rome wall time without its
            // offset.
            return formatDate(calendar.time, "yyyy-MM-dd'T'HH:mm:ss")
        }
    }
}
