/*
 * Row-tap callback that carries a stop time and its optional route.
 */
package unnamed

/**
 * Receives the stop time of a tapped row together with the route serving it (null when unknown).
 */
interface StopTimeClickListener {
    fun onStopTimeClick(stopTime: StopTime3, route: Route?)
}
