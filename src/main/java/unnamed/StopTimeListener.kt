/*
 * Row-tap callback for lists whose rows hold StopTime2 entries.
 */
package unnamed

/**
 * Receives the stop time of a row tapped in a stop-times list.
 */
interface StopTimeListener {
    fun onStopTimeClick(stopTime: StopTime2)
}
