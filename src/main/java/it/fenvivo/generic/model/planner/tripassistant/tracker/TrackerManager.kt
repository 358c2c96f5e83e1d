package it.fenvivo.generic.model.planner.tripassistant.tracker

import android.content.Context
import android.location.Location
import android.os.Handler
import it.fenvivo.generic.R
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.CreateTravelRecordResponse
import it.fenvivo.generic.rest.response.fut.RegisterPositionResponse
import it.fenvivo.generic.rest.response.fut.StopTransitionResponse
import it.fenvivo.generic.rest.response.fut.UserActivityResponse
import it.fenvivo.generic.services.CloseLegAndTravelRecordIntentService
import java.lang.ref.WeakReference
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import unnamed.Itinerary
import unnamed.LocalBroadcastTask
import unnamed.LocationSettings
import unnamed.Logger
import unnamed.JourneyLeg
import unnamed.PlannerLeg
import unnamed.StopTime2
import unnamed.Trip3
import unnamed.Indication
import unnamed.fromJson
import unnamed.NewTravelRecordRequest
import unnamed.NewUserActivityRequest
import unnamed.RegisterPositionData
import unnamed.UserActivityRequest
import unnamed.toJson
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import it.fenvivo.generic.workers.tripassistant.tracker.MyInputMerger
import it.fenvivo.generic.workers.tripassistant.tracker.RegisterPositionsWorker

internal class TrackerManager private constructor(context: Context) : LocalBroadcastTask.TaskListener {
    
    
    // ========================================================
    // ==================== IMPLEMENTATION ====================
    // ========================================================
    
    /**
     * The Context Reference
     */
    private val contextRef: WeakReference<Context>? = WeakReference(context)
    /**
     * The Executor Service
     */
    private var executor: ThreadPoolExecutor? = null
    /**
     * The travel record unique identifier
     */
    private var travelRecordId: String? = null
    /**
     * All the indications where the user has to do something (take a bus, walk)
     */
    private var indications: kotlin.collections.ArrayList<Indication>? = null
    /**
     * The array of listeners
     */
    private var listeners: kotlin.collections.ArrayList<TrackerListener>? = null
    /**
     * The legs by key
     */
    private var legs: LinkedHashMap<String, JourneyLeg>? = null
    /**
     * The leg keys
     */
    private var legKeys: kotlin.collections.ArrayList<String>? = null
    /**
     * The current leg identifier
     */
    private var currentLegId: String? = null
    /**
     * Tracking enabled or not
     */
    private var trackingEnabled: Boolean? = null
    /**
     * The last location we've got
     */
    private var lastLocation: Location? = null
    /**
     * The last indication
     */
    private var lastIndication: Indication? = null
    /**
     * The leg ids by selected activity id
     */
    private var userActivities: HashMap<String, String>? = null
    /**
     * The index of the last reached stop
     */
    private var lastStopIndex = -1
    /**
     * The update intervals
     */
    private var locationIntervalMs: Long? = null
    private var updateIntervalMs: Long? = null
    /**
     * Set by [requestRestart], cleared on the next accepted location
     */
    @Volatile
    private var restartPending = false
    /**
     * The positions not yet handed to RegisterPositionsWorker
     */
    private val positions = ArrayList<RegisterPositionData>()
    //============================== Handler
    private val handler = Handler()
    
    
    // ===================================================
    // ==================== PUBLIC API ===================
    // ===================================================
    
    /**
     * Reads and interprets the itinerary (in json format) passed
     *
     * @param itineraryString the itinerary json
     */
    fun loadItinerary(itineraryString: String) {
        reset()
        
        val legs: kotlin.collections.ArrayList<PlannerLeg> = fromJson(itineraryString, Itinerary::class.java).legs!!
        
        buildIndications(createLegs(legs))
        createTravelRecord()
    }
    
    /**
     * Reads and interprets the stop times and trip passed
     *
     * @param stopTimes the stops passed
     * @param trip the trip passed
     */
    fun loadStopTimes(stopTimes: kotlin.collections.ArrayList<StopTime2>, trip: Trip3) {
        reset()
        if (this.legs == null) {
            this.legs = LinkedHashMap(1)
        }
        if (legKeys == null) {
            legKeys = ArrayList(1)
        }
        if (userActivities == null) {
            userActivities = HashMap(1)
        }
        this.legs!!["leg-0"] = JourneyLeg(trip, stopTimes).apply {
            index = 0
            label = "leg-0"
        }
        // This list gets a separate JourneyLeg from the one stored in legs. buildIndications
        // removes stop times from its own copy, not from the stored leg.
        buildIndications(arrayListOf(JourneyLeg(trip, stopTimes).apply {
            index = 0
            label = "leg-0"
        }))
        createTravelRecord()
    }
    
    /**
     * Builds the trip indications from the legs passed
     *
     * @param legs the tracking legs passed
     */
    private fun buildIndications(legs: ArrayList<JourneyLeg>) {
        if (legs.size == 0) {
            return
        }
        var code = 0
        var startWalking = false
        val firstLeg = legs[0]
        if (firstLeg.active) {
            val stop: Stop?
            val nextStop: Stop?
            
            if (!firstLeg.stopTimes.isNullOrEmpty()) {
                // The first stop is removed from the transit leg here, because this block emits
                // the "take" indication for it. The main loop below then starts from the second
                // stop.
                stop = firstLeg.stopTimes!!.removeAt(0).getStop()
                
                nextStop = firstLeg.stopTimes?.getOrNull(0)?.getStop()
            } else {
                stop = Stop()
                stop.name = firstLeg.origin!!.name
                stop.lat = firstLeg.origin!!.lat
                stop.lon = firstLeg.origin!!.lon
                stop.code = firstLeg.origin!!.code
                stop.stopId = firstLeg.origin!!.stopId
                
                nextStop = Stop()
                nextStop.name = firstLeg.destination!!.name
                nextStop.lat = firstLeg.destination!!.lat
                nextStop.lon = firstLeg.destination!!.lon
                nextStop.code = firstLeg.destination!!.code
                nextStop.stopId = firstLeg.destination!!.stopId
            }
            
            
            publishIndication(Indication.createTakeIndication(ctx!!, firstLeg.headsign
                ?: firstLeg.shortName, firstLeg.agencyName, nextStop?.name))
            // Indications are inserted at increasing positions, starting at 0, so each code equals
            // its list index. That is the index stored in lastStopIndex.
            addIndication(code++, stop!!.lat!!, stop.lon!!,
                
                Indication.createTakeIndication(ctx!!, firstLeg.headsign
                    ?: firstLeg.shortName, firstLeg.agencyName, nextStop?.name).apply {
                    markStatusZero()
                    message = stop.stopId
                    addLegs(firstLeg)
                })
            
            // startWalking suppresses a second "take" indication for the first transit leg when
            // the main loop reaches it.
            startWalking = true
        } else {
            // A non-transit first leg gets no indication of its own from the loop. It only
            // produces a summary of the next transit leg, or a walk-only indication when it is the
            // sole leg.
            legs.removeAt(0)
            if (!legs.isEmpty()) {
                val nextLeg = legs[0]
                
                if (nextLeg.active) {
                    val stop: Stop?
                    
                    if (!nextLeg.stopTimes.isNullOrEmpty()) {
                        stop = nextLeg.stopTimes!![0].getStop()
                        
                    } else {
                        stop = Stop()
                        stop.name = nextLeg.origin!!.name
                        stop.lat = nextLeg.origin!!.lat
                        stop.lon = nextLeg.origin!!.lon
                        stop.code = nextLeg.origin!!.code
                        stop.stopId = nextLeg.origin!!.stopId
                    }
                    
                    
                    
                    publishIndication(Indication.createSummaryIndication(stop?.name, nextLeg.headsign
                        ?: nextLeg.shortName, nextLeg.agencyName, ctx!!))
                }
            } else {
                publishIndication(Indication.createTextIndication(ctx!!.getString(R.string.walk_for_x_min, firstLeg.durationMinutes)))
                addIndication(code++, firstLeg.destination?.lat!!, firstLeg.destination?.lon!!,
                    
                    Indication.createCombinedIndication(ctx!!))
            }
        }
        
        while (legs.size > 0) {
            val leg = legs.removeAt(0)
            
            if (leg.active) {
                if (!leg.stopTimes.isNullOrEmpty()) {
                    val stops = leg.stopTimes!!
                    val total = stops.size
                    if (total > 0) {
                        var i = 0
                        do {
                            val stop = stops.removeAt(0).getStop()
                            
                            // Every stop except the last produces a take, penultimate-stop or
                            // place indication at its own coordinates. The last stop instead
                            // produces a transfer, walk or final indication, depending on the legs
                            // that follow.
                            if (stops.size > 0) {
                                val nextStop = stops[0].getStop()
                                val latitude = stop!!.lat!!
                                val longitude = stop.lon!!
                                val indication: Indication = if (i == 0 && !startWalking) {
                                    Indication
                                        .createTakeIndication(ctx!!, leg.headsign?:leg.shortName, leg.agencyName, nextStop?.name).apply {
                                            
                                            markStatusZero()
                                            
                                            addLegs(leg)
                                            
                                            message = stop.stopId
                                        }
                                } else if (stops.size == 1) {
                                    Indication.createNamedIndication(ctx!!, nextStop?.name, stop.name, leg.headsign?:leg.shortName)
                                        .apply {
                                            markStatusTen()
                                            message = stop.stopId
                                            addLegs(leg)
                                        }
                                } else {
                                    Indication
                                        .createPlaceIndication(ctx!!, nextStop?.name, stop.name, leg.headsign?:leg.shortName).apply {
                                            markStatusTen()
                                            addLegs(leg)
                                            message = stop.stopId
                                        }
                                }
                                
                                addIndication(code++, latitude, longitude, indication)
                                startWalking = false
                            
                            } else {
                                val indication: Indication
                                val fi: Int
                                
                                if (legs.size > 0) {
                                    val nextLeg = legs[0]
                                    
                                    indication = if (nextLeg.active) {
                                        Indication.createLabelledIndication(stop?.name, leg.headsign, nextLeg.headsign
                                            ?: nextLeg.shortName, nextLeg.agencyName, ctx!!).apply {
                                            message = stop?.stopId //departure stop
                                            
                                            markStatusFifteen()
                                            addLegs(leg, nextLeg)
                                        }
                                        
                                    } else {
                                        // When a walk follows this leg, the tracker looks one leg
                                        // further ahead. If that leg is transit with stop times,
                                        // the rider is warned about that upcoming boarding.
                                        val nextNextLeg = legs.getOrNull(1)
                                        if (nextNextLeg!= null && nextNextLeg.active && !nextNextLeg.stopTimes.isNullOrEmpty()) {
                                            Indication
                                                .createWarningIndication(ctx!!, nextNextLeg.stopTimes!![0].getStop()?.name, nextNextLeg.headsign
                                                    ?: nextNextLeg.shortName, nextNextLeg.agencyName).apply {
                                                
                                                markStatusFive()
                                                message = stop?.stopId
                                                addLegs(leg)
                                            }
                                            
                                        } else {
                                            Indication.createAlertIndication(stop?.name, leg.headsign, ctx!!.getString(R.string.walk_for_x_min, nextLeg.durationMinutes), ctx!!).apply {
                                                markStatusFive()
                                                message = stop?.stopId //name of last stop
                                                addLegs(leg)
                                            }
                                        }
                                    }
                                    
                                    fi = code++
                                    addIndication(fi, stop!!.lat!!, stop.lon!!, indication)
                                    
                                    
                                    
                                } else {
                                    fi = code++
                                    indication = Indication
                                        .createSimpleIndication(ctx!!).apply {
                                            markStatusFive()
                                            message = stop!!.stopId
                                            
                                            addLegs(leg)
                                        }
                                    
                                    addIndication(fi, stop!!.lat!!, stop.lon!!, indication)
                                }
                            }
                            i++
                        } while (i < total)
                    }
                } else {
                    
                    val from = leg.origin
                    val to = leg.destination
                    
                    if(from == null || to == null){
                        // A leg without stop times and missing either endpoint is skipped
                        // entirely, and no indication is emitted for it.
                        continue
                    }
                    
                    if (!startWalking) {
                        val fi = code++
                        val indication = Indication.createTakeIndication(ctx!!, leg.headsign
                            ?: leg.shortName, leg.agencyName, to.name).apply {
                            markStatusZero()
                            message = from.stopId
                            addLegs(leg)
                        }
                        addIndication(fi, from.lat!!, from.lon!!, indication)
                    }
                    
                    startWalking = false
                    if(legs.size > 0) {
                        val nextLeg = legs[0]
                        
                        if(!nextLeg.active) {
                            val fi = code++
                            val indication = Indication
                                .createAlertIndication(to.name, leg.headsign, ctx!!.getString(R.string.walk_for_x_min, nextLeg.durationMinutes), ctx!!).apply {
                                    markStatusFive()
                                    message = to.stopId
                                    addLegs(leg)
                                }
                            addIndication(fi, to.lat!!, to.lon!!, indication)
                        }else {
                            val fi = code++
                            val indication = Indication
                                .createLabelledIndication(to.name, leg.headsign, nextLeg.headsign?: nextLeg.shortName, nextLeg.agencyName, ctx!!).apply {
                                    markStatusFifteen()
                                    //name of end stop
                                    message = to.stopId
                                    addLegs(leg, nextLeg)
                                }
                            
                            addIndication(fi, to.lat!!, to.lon!!, indication)
                        }
                    }else {
                        val fi = code++
                        val indication = Indication
                            .createCombinedIndication(ctx!!).apply {
                                message = to.stopId
                                addLegs(leg)
                                markStatusFive()
                            }
                        addIndication(fi, to.lat!!, to.lon!!, indication)
                    }
                }
            }
        }
    }
    
    /**
     * Build an array of [JourneyLeg] objects
     *
     * @param legs the tracking legs passed
     */
    private fun createLegs(
        legs: List<PlannerLeg>
    ): kotlin.collections.ArrayList<JourneyLeg> {
        val infoLegs: kotlin.collections.ArrayList<JourneyLeg> = ArrayList(legs.size)
        
        if (!legs.isEmpty()) {
            if (this.legs == null) {
                this.legs = LinkedHashMap(legs.size)
            }
            if (legKeys == null) {
                legKeys = ArrayList(legs.size)
            }
            userActivities = HashMap(legs.size)
            
            legs.forEachIndexed { index, leg ->
                val key = "leg-$index"
                
                // Two JourneyLeg objects are created per leg for the same reason. buildIndications
                // consumes the returned list, and the map keeps its own instance.
                infoLegs.add(JourneyLeg(leg).apply {
                    this.index = index
                    label = key
                })
                this.legs!![key] = JourneyLeg(leg).apply {
                    this.index = index
                    label = key
                }
            }
        }
        
        return infoLegs
    }
    
    
    /**
     * Tells you if the system is close to a point
     *
     * @param currentLocation the location come from the system
     * @param target the target of the journey
     * @return if the system is near to the target
     */
    private fun isInsideBigCircle(currentLocation: Location, target: Location): Boolean {
        // The fix's accuracy is subtracted from the distance, so a vague fix counts as closer. For
        // example, a fix 60 m away with 15 m accuracy gives 45 m, which is inside the default 50 m
        // big circle.
        val distance = currentLocation.distanceTo(target) - currentLocation.accuracy
        
        return distance <= bigRadius!!
    }
    
    /**
     * Tells you if the system is close to a point
     *
     * @param currentLocation the location come from the system
     * @param target the target of the journey
     * @return if the system is near to the target
     */
    private fun isInsideSmallCircle(currentLocation: Location, target: Location): Boolean {
        val distance = currentLocation.distanceTo(target) - currentLocation.accuracy
        
        return distance <= smallRadius!!
    }
    
    /**
     * Submits a task to the [ThreadPoolExecutor]
     *
     * @param task the task to submit
     * @param <T>  the type of the task result
     * @return the [Future] of the task
     */
    fun <T> submitTask(task: () -> T): Future<T> {
        return getExecutor()!!.submit(task)
    }
    
    
    // ======================================================
    // ==================== LISTENERS METHODS ===============
    // ======================================================
    
    /**
     * Tells to all this.listeners that we've near the stop
     */
    private fun notifyStopApproaching() {
        
        this.listeners?.forEach {
            it.onStopApproaching()
        }
    }
    
    /**
     * Tells to all this.listeners that we exited from stop
     */
    private fun notifyStopExited() {
        this.listeners?.forEach {
            it.onStopExited()
        }
    }
    
    /**
     * Tells to all this.listeners that the intervals changed
     */
    private fun notifyIntervalsChanged() {
        this.listeners?.forEach {
            it.onIntervalsChanged()
        }
    }
    
    /**
     * Stores the travel record id of the response
     *
     * @param created the response we got
     */
    private fun handleTravelRecordCreated(created: Response?) {
        if (created != null && created.isSuccess) {
            val data = (created as CreateTravelRecordResponse).data
            travelRecordId = data?.getId()
        }
    }
    
    /**
     * Apply the configuration downloaded
     *
     * @param fut the response we got
     */
    private fun handleStopTransition(fut: Response?) {
        if(fut!= null && fut.isSuccess) {
            fut as StopTransitionResponse
            if (fut.hasConfig()) {
                val locationSettings = fut.config!!
                applyConfig(locationSettings)
            }
        }
    }
    
    /**
     * Apply the configuration downloaded
     *
     * @param fut the response we got
     */
    private fun handleStopTransitionRetry(fut: Response?) {
        if (fut != null && fut.isSuccess) {
            fut as StopTransitionResponse
            if (fut.hasConfig()) {
                val locationSettings = fut.config!!
                applyConfig(locationSettings)
            }
        }
    }
    
    /**
     * Handles the new location we received, updating the status of the stops around it
     *
     * @param location the location we received
     */
    fun onLocationChanged(location: Location) {
        Logger.log("TrackerManager", "New location: $location")
        // Fixes without an accuracy estimate, or with a radius above 100 m, are dropped before
        // anything else. They never become lastLocation, so the skip test below always compares
        // against the last fix that passed this gate.
        if (!location.hasAccuracy() || location.accuracy > 100) {
            return
        }
        
        // The tracking flag is read but does not gate processing. A null flag is treated as
        // enabled.
        val trackingEnabled = isTrackingEnabled!!
        // The pending restart is consumed by the first fix that passes the accuracy gate, even
        // when that fix is later skipped as a near-duplicate.
        val restartRequested = restartPending
        if (restartPending) {
            restartPending = false
        }
        
        // This is null on the first fix, because lastLocation is still null. The near-duplicate
        // skip then cannot apply, so the first accepted fix is always processed.
        val distance = distanceBetween(location, lastLocation)
        val timeInterval = location.time - (lastLocation?.time ?: 0L)
        lastLocation = location
        //skip locations too close in space and time to the previous one
        if (distance != null && distance < 0.5 && timeInterval <= 500) {
            return
        }
        
        // The scan runs on the single-thread executor, so location updates are handled one at a
        // time in arrival order. The queue holds 50 tasks; a submit made while it is full is
        // rejected by the executor and throws.
        submitTask {
            val total = this.indications?.size ?: 0
            //indication we need to notify to our listeners
            val updatedIndications: kotlin.collections.ArrayList<Indication> = ArrayList()
            //flag used to identify when we found the right indication item to notify
            var foundIndex = false
            // The scan resumes at the last reached stop, so earlier indications are never
            // re-examined. Once a stop is reached, the tracker cannot move back to an earlier one.
            var i = if (lastStopIndex > -1) lastStopIndex else 0
            while (i < total) {
                val targetLocation = this.indications!![i].location!!
                //returns true if the new location is inside the big circle
                val inSideBigArea = isInsideBigCircle(location, targetLocation)
                //returns true if the new location is inside the small circle (the stop is reached)
                val inSideSmallArea = isInsideSmallCircle(location, targetLocation)
                var statusChanged = true
                
                // The stop already reached gets its own branch. Leaving its small circle fires
                // notifyStopExited once, because targetLocation.isSpeedKnown is set here and
                // blocks a second exit.
                if (i == lastStopIndex) {
                    if (!inSideSmallArea && !targetLocation.isSpeedKnown) {
                        targetLocation.updateSpeedKnown(true)
                        notifyStopExited()
                        Logger.log("TrackerManager", "Exited from stop, radius $smallRadius meters")
                    } else {
                        statusChanged = false
                    }
                    
                    // For the current stop, a copy is produced when it was just exited, or when
                    // the fix is inside its big or small circle. The stored indication itself is
                    // left unchanged.
                    if (statusChanged || inSideBigArea || inSideSmallArea) {
                        //copy of the old indication
                        val indication = Indication(this.indications!![lastStopIndex])
                        
                        if (statusChanged) {
                            indication.setCodeFourFiftySix()
                        } else if (inSideSmallArea) {
                            indication.setCodeTwentySix()
                        }
                        
                        indication.active = inSideBigArea
                        updatedIndications.add(indication)
                    }
                } else {
                    if (inSideBigArea) {
                        Logger.log("TrackerManager", "Stop big circle entered, radius $bigRadius meters")
                        // isInMotion on the target is used as a one-shot flag, so
                        // notifyStopApproaching fires at most once per stop.
                        if (!targetLocation.isInMotion) {
                            notifyStopApproaching()
                            targetLocation.isInMotion = true
                        }
                        // Only the first stop whose small circle contains the fix becomes the new
                        // lastStopIndex. Further stops in range are still reported, but the scan
                        // stops at the first later stop that is inside the big circle and outside
                        // the small one.
                        if (inSideSmallArea) {
                            if (!foundIndex) {
                                this.lastStopIndex = i
                                targetLocation.bearingKnown = true
                                Logger.log("TrackerManager", "Stop reached, radius $smallRadius meters")
                                foundIndex = true
                            }
                        } else {
                            if (foundIndex) {
                                break
                            }
                            statusChanged = false
                        }
                    } else {
                        statusChanged = false
                    }
                    
                    if (statusChanged || inSideBigArea) {
                        //copy of the old indication
                        val indication = Indication(this.indications!![i])
                        
                        if (statusChanged) {
                            indication.setCodeTwentySix()
                        }
                        indication.active = inSideBigArea
                        updatedIndications.add(indication)
                    }
                }
                
                i++
            }
            
            // updatedIndications is built but not published. Only the newly reached stop's stored
            // indication goes to listeners.
            if (foundIndex) {
                startLeg(this.indications!![lastStopIndex].firstLeg?.label)
                publishIndication(this.indications!![lastStopIndex])
            }
            registerPosition(location)
        }
    }
    
    /**
     * Opens the travel record that the positions and the legs of this trip are kept under
     */
    private fun createTravelRecord() {
        submitTrackingTask(NewTravelRecordRequest(ctx!!))
    }

    /**
     * A reached stop that belongs to another leg closes the current leg's user activity and opens one for the new leg
     */
    private fun startLeg(label: String?) {
        if (label == null || label == currentLegId) {
            return
        }
        currentLeg?.legId?.let { submitTrackingTask(UserActivityRequest(it, currentLegId!!, ctx!!)) }
        currentLegId = label
        travelRecordId?.let { submitTrackingTask(NewUserActivityRequest(ctx!!, it, label, if (currentLeg?.active == true) "IN_VEHICLE" else "ON_FOOT")) }
    }

    /**
     * Queues the position for the travel record; once the record exists, the queued positions go to RegisterPositionsWorker
     */
    private fun registerPosition(location: Location) {
        positions.add(RegisterPositionData().apply {
            timestamp = location.time
            latitude = location.latitude
            longitude = location.longitude
            precision = location.accuracy
            if (location.hasBearing()) direction = location.bearing
            if (location.hasAltitude()) altitude = location.altitude
            if (location.hasSpeed()) speed = location.speed
            userActivity = currentLeg?.legId ?: ""
            inVehicle = currentLeg?.active
        })
        val recordId = travelRecordId ?: return
        val input = Data.Builder().putString("travelRecordId", recordId).putString("data", toJson(positions)).build()
        positions.clear()
        WorkManager.getInstance(ctx!!).beginUniqueWork("register_positions", ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(RegisterPositionsWorker::class.java).setInputMerger(MyInputMerger::class.java).setInputData(input).build()).enqueue()
    }

    /**
     * Runs a tracking request on the executor, its answer coming back to [onTaskFinished]
     */
    private fun submitTrackingTask(task: LocalBroadcastTask) {
        task.listeners = arrayListOf(this)
        submitTask { task.run() }
    }

    internal fun requestRestart() {
        restartPending = true
    }
    
    /**
     * Applies the configuration returned by the position registration
     *
     * @param rpResponse the response we got
     */
    private fun handleRegisterPosition(rpResponse: Response?) {
        if (rpResponse != null && rpResponse.isSuccess) {
            val response = rpResponse as RegisterPositionResponse
            if (response.hasOptions) {
                applyConfig(response.options!!)
            }
        }
    }
    
    /**
     * Activity started
     *
     * @param response the response we got
     */
    private fun handleLegStarted(response: Response?) {
        if (response != null && response.isSuccess) {
            val leg = findLeg((response as UserActivityResponse).selectedId)
            
            leg?.setOnboard(true)
        }
    }
    
    /**
     * Activity recorded and started
     *
     * @param response the response we got
     */
    private fun handleLegStartedAndArrived(response: Response?) {
        if (response != null && response.isSuccess) {
            val selectedId = (response as UserActivityResponse).selectedId
            findLeg(selectedId)?.setTracked(true)
            findLeg(selectedId)?.setOnboard(true)
        }
    }
    
    /**
     * Activity finished
     *
     * @param response the response we got
     */
    private fun handleLegFinished(response: Response?) {
        if (response != null && response.isSuccess) {
            val leg = findLeg((response as UserActivityResponse).selectedId)
            
            leg?.setOffboard(true)
        }
    }
    
    /**
     * Reset all this.listeners and restore default values
     */
    fun reset() {
        // The fields are cleared, but lastIndication and the executor are kept. A listener added
        // after a reset still receives the old lastIndication.
        indications = null
        restartPending = false
        lastStopIndex = -1
        trackingEnabled = null
        lastLocation = null
        userActivities = null
        legs = null
        resetTravelRecordId(null)
        currentLegId = null
        positions.clear()
        listeners = null
    }
    
    /**
     * Notify this.listeners with the indication provided
     *
     * @param indication the indication (change of the track position)
     */
    private fun publishIndication(indication: Indication) {
        lastIndication = indication
        // The lock only guards the post call. The listeners are iterated later on the handler's
        // thread, outside this lock.
        synchronized(TrackerListener::class.java) {
            handler.post {
                listeners?.forEach {
                    it.onIndicationChanged(indication)
                }
            }
        }
    }
    
    /**
     * Changes the tracking enabled state
     *
     * @param trackingEnabled the new tracking state
     */
    fun setTrackingEnabled(trackingEnabled: Boolean?) {
        this.trackingEnabled = trackingEnabled
    }
    
    /**
     * Task result handler, handles [LocalBroadcastTask.TaskListener]
     *
     * @param taskTag  the task tag
     * @param response the response we got
     */
    override fun onTaskFinished(taskTag: String, response: Response?) {
        when (taskTag) {
            "g2oxA9R" -> handleStopTransition(response)
            "jtv1esU8" -> handleStopTransitionRetry(response)
            "6uYTDt9" -> handleLegStartedAndArrived(response)
            "v6H" -> handleSelectedActivity(response)
            "pVvF" -> handleRegisterPosition(response)
            "zMrbj9sK" -> handleTravelRecordCreated(response)
            "0pcZvd2j" -> handleLegFinished(response)
            "RCE7hSC" -> handleLegStarted(response)
        }
    }
    
    /**
     * Clears the travel record id
     *
     * @param newValue the new id value or `null`
     */
    private fun resetTravelRecordId(newValue: String?) {
        travelRecordId = null
    }
    
    /**
     * Add an indication to [.indications], making sure it' not null before
     *
     * @param index      the index where to add the indication
     * @param latitude   the latitude of the indication
     * @param longitude  the longitude of the indication
     * @param indication the indication to add
     */
    private fun addIndication(index: Int, latitude: Double, longitude: Double, indication: Indication) {
        if (indications == null) {
            indications = ArrayList()
        }
        
        val location = TrackerLocation("")
        location.latitude = latitude
        location.longitude = longitude
        indication.location = location
        
        indications!!.add(index, indication)
    }
    
    /**
     * Adds a listener and sends it the last indication
     *
     * @param listener the listener to add
     */
    fun addListener(listener: TrackerListener) {
        synchronized(TrackerListener::class.java) {
            if (listeners == null) {
                listeners = ArrayList()
            }
            
            listeners!!.add(listener)
            
            // The new listener gets the last indication replayed. publishIndication posts to every
            // listener, so existing listeners receive it again too.
            lastIndication?.let { publishIndication(it) }
        }
    }
    
    private fun handleSelectedActivity(response: Response?) {
        if (response != null && response.isSuccess) {
            val activityId = (response as UserActivityResponse).selectedId
            val legId = response.data?.getId()
            
            // selectedId maps to the returned data id. Either being null throws here, which
            // happens before the leg lookup.
            userActivities!![activityId!!] = legId!!
            findLeg(activityId)?.legId = legId
            findLeg(activityId)?.setTracked(true)
            
        }
    }
    
    /**
     * Applies a new location configuration
     *
     * @param locationSettings the settings that will be applied
     */
    private fun applyConfig(locationSettings: LocationSettings) {
        // The radii are stored in the companion object, so they outlive reset() and finishTravel()
        // and apply to the next instance too.
        configuredSmallRadius = locationSettings.minDistance?.toFloat() ?: 20f//20m
        configuredBigRadius = locationSettings.maxDistance?.toFloat() ?: 50f//50m
        // minFreq is read as events per second. Its reciprocal is truncated to whole seconds
        // before the multiply by 1000. For example, 0.4 gives 2.5, which becomes 2, then 2000 ms.
        // A frequency above 1 gives 0 ms.
        updateIntervalMs = if (locationSettings.minFreq != null) (1.0 / locationSettings.minFreq!!).toLong() * 1000 else 5000
        // This uses the same conversion as above, so a maxFreq of 0.3 gives 3.33, which becomes 3,
        // then 3000 ms. Without a value the default is 2000 ms.
        locationIntervalMs = if (locationSettings.maxFreq != null) (1.0 / locationSettings.maxFreq!!).toLong() * 1000 else 2000
        
        if (locationSettings.sendFreq != null) {
            locationSettings.sendFreq!!.toDouble()
        }
        
        // Listeners are told to re-read distanceInterval and locationInterval, which fall back to
        // 5000 ms and 2000 ms when unset.
        notifyIntervalsChanged()
    }
    
    /**
     * Closes the current leg and travel record, then clears this instance
     */
    fun finishTravel() {
        
        // travelRecordId and the current leg id are read before reset() clears them.
        CloseLegAndTravelRecordIntentService.start(ctx!!, travelRecordId, currentLeg?.legId)
        
        reset()
        // Clearing the singleton means init must be called again before getInstance.
        instance = null
    }
    
    
    // ========================================================
    // ==================== GETTER / SETTER ===================
    // ========================================================
    
    /**
     * Returns or creates a new Executor to use
     *
     * @return an instance of a ThreadPoolExecutor
     */
    private fun getExecutor(): ThreadPoolExecutor? {
        
        if (executor == null) {
            // This is double-checked creation under a class-wide lock. The executor field is not
            // volatile.
            synchronized(ThreadPoolExecutor::class.java) {
                if (executor == null) {
                    executor = ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue(50))
                }
            }
        }
        
        return executor!!
    }
    
    /**
     * Returns the current leg
     *
     * @return the current leg
     */
    private val currentLeg: JourneyLeg? get() = if (legs == null) null else legs!![currentLegId]
    
    /**
     * @param from     the first location
     * @param location the second location
     * @return the distance that separates the two location passed
     */
    private fun distanceBetween(from: Location, location: Location?) = location?.distanceTo(from)?.toDouble()
    
    /**
     * @return `true` when tracking enabled
     */
    private val isTrackingEnabled: Boolean?
        get() = trackingEnabled?:true
    
    /**
     * @return the update interval
     */
    val distanceInterval: Long? get() = updateIntervalMs ?: 5000
    
    /**
     * @return the position interval
     */
    val locationInterval: Long? get() = locationIntervalMs ?: 2000
    
    /**
     * @return the context instance
     */
    private val ctx: Context? get() = contextRef?.get()
    
    /**
     * Locate the leg corresponding to the id
     *
     * @param id the id of the object we need to find
     * @return the object's instance or `null` if it was not found
     */
    private fun findLeg(id: String?): JourneyLeg? {
        return if (legs == null) null else legs!![id]
    }
    
    
    interface TrackerListener {
        fun onIndicationChanged(result: Indication)
        fun onStopExited()
        fun onStopApproaching()
        fun onIntervalsChanged()
    }
    
    
    companion object {
        
        // ==================== INSTANCE ===================
        private var instance: TrackerManager? = null
        
        // ==================== RADIUSES ===================
        private var configuredSmallRadius: Float? = null
        private var configuredBigRadius: Float? = null
        
        // ==================== METHODS (STATIC) =============
        
        /**
         * Initialize this class
         *
         * @param ctx the context to use during this time
         */
        fun init(ctx: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = TrackerManager(ctx)
                    }
                }
            }
        }
        
        /**
         * @return Location max inaccuracy radius in meters
         */
        val bigRadius: Float?
            get() = configuredBigRadius ?: 50f//50m

        /**
         * Returns an instance of TrackerManager
         *
         * @return TrackerManager
         */
        fun getInstance(): TrackerManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // Without a prior init this always throws. The synchronized re-check only
                        // confirms that the instance is still absent.
                        throw IllegalStateException("TrackerManager not initialized, please call init!!")
                    }
                }
            }
            
            return instance!!
        }

        /**
         * @return Location min inaccuracy radius in meters
         */
        val smallRadius: Float?
            get() = configuredSmallRadius ?: 20f//20m
        
        /**
         * Tells if this class is initialized
         *
         * @return `true` if it's initialized
         */
        val isInitialized: Boolean
            get() {
                synchronized(this) {
                    return instance != null
                }
            }
    }
    
}
