/*
 * Turns route names, distances and durations into display text, and the numeric forms go through
 * string resources.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.R

/**
 * Builds the line label shown for a route: its short name, or its long name when there is no short
 * name.
 */
object ArrivalTextFormatter {

    fun format(ctx: Context, route: Route?): String {
        return format(ctx, route?.shortName, route?.longName)
    }

    fun format(ctx: Context, shortName: String?, longName: String?): String {
        // An empty short name counts as missing: short "" with long "Circolare" gives "Circolare",
        // and both null gives an empty string.
        return if (!shortName.isNullOrEmpty()) shortName else longName ?: ""
    }

    /** A distance in metres, as "850 m" below a kilometre and "12.3 km" above. */
    fun formatDistance(meters: Int, ctx: Context): String {
        // Below 1000 m the whole number goes in as text, so 999 stays "999". From 1000 m the value
        // is passed as kilometres with a fraction, so 12300 gives 12.3.
        return if (meters < 1000) ctx.getString(R.string.lbl_distance_formatted, meters.toString())
        else ctx.getString(R.string.distance_km_formatted, meters / 1000.0)
    }

    /** A duration in seconds, as "25 min" below an hour and "2 h 5 min" above. */
    fun formatDuration(seconds: Int, ctx: Context): String {
        // Seconds are truncated to whole minutes: 3900 s is 65 min, shown as 1 h and 5 min, while
        // 59 s gives 0 min.
        val minutes = seconds / 60
        return if (minutes < 60) ctx.getString(R.string.duration_minutes_formatted, minutes)
        else ctx.getString(R.string.duration_hours_minutes_formatted, minutes / 60, minutes % 60)
    }
}
