package it.fenvivo.generic.model.planner.tripassistant.tracker

import android.location.Location

class TrackerLocation(provider: String) : Location(provider) {
    @Volatile
    var isInMotion: Boolean = false
    @Volatile
    var bearingKnown: Boolean = false
    @Volatile
    var isSpeedKnown: Boolean = false


    // Speed counts as known only while the bearing is known too
    fun updateSpeedKnown(value: Boolean) {
        isSpeedKnown = if (value && bearingKnown) {
            true
        } else {
            false
        }
    }
}
