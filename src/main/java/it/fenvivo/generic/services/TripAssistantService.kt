package it.fenvivo.generic.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The foreground service that runs the trip assistant's tracker while a trip is followed. */
class TripAssistantService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null
}
