package unnamed.standins

import android.location.Location
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.AgenciesResponse
import it.fenvivo.generic.rest.response.infomobile.NextTripsResponse
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import it.fenvivo.generic.rest.response.infomobile.RealTimeUpdatesResponse
import it.fenvivo.generic.rest.response.infomobile.RouteResponse
import it.fenvivo.generic.rest.response.infomobile.RoutesResponse
import it.fenvivo.generic.rest.response.infomobile.SimpleStopTimesResponse
import it.fenvivo.generic.rest.response.infomobile.StopTimesOfTripResponse
import it.fenvivo.generic.rest.response.infomobile.StopTimesResponse
import it.fenvivo.generic.rest.response.infomobile.StopsResponse
import it.fenvivo.generic.rest.response.infomobile.TeseoPlaceResponse
import it.fenvivo.generic.rest.response.infomobile.TeseoPlacesResponse
import it.fenvivo.generic.rest.response.infomobile.TicketShopsResponse
import it.fenvivo.generic.rest.response.infomobile.TripsFroCrowdingResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xms.g.maps.model.LatLng
import unnamed.AgenciesRequest2
import unnamed.CrowdingRequest
import unnamed.InfoMobileRoutesRequest
import unnamed.ItineraryDeleteRequest
import unnamed.ItineraryRequest
import unnamed.NextTripsRequest
import unnamed.PathRequest
import unnamed.PlaceDetailRequest
import unnamed.PlacesSearchRequest
import unnamed.ProblemReportRequest
import unnamed.RealTimeUpdatesRequest
import unnamed.RouteRequest
import unnamed.RouteRequest2
import unnamed.RoutesRequest
import unnamed.StopInfoRequest
import unnamed.StopTimesOfTripRequest
import unnamed.StopTimesRequest
import unnamed.StopTimesRequest2
import unnamed.StopsRequest
import unnamed.StopsRequest2
import unnamed.TicketShopsRequest
import java.util.Calendar

/** The transit API stand-in answering the app's timetable, route, place and journey requests. */
@RunWith(RobolectricTestRunner::class)
class TransitStandInTest {
    private val servers = standIns()
    private val matteotti = LatLng(39.2166, 9.1078)
    private val poetto = LatLng(39.2045, 9.1575)
    private val brotzu = LatLng(39.2387, 9.1103)
    private val monday = Triple(2030, 1, 7)

    private fun at(hour: Int, minute: Int) = Calendar.getInstance().apply { set(2030, 0, 7, hour, minute) }
    private fun location(lat: Double, lon: Double) = Location("test").apply { latitude = lat; longitude = lon }

    @Test
    fun stopsNearAPointNearestFirst() {
        assertEquals(listOf("Piazza Matteotti"), run<StopsResponse>(StopsRequest(39.2166, 9.1078, context)).results!!.map { it.name })
        val poettoStops = run<StopsResponse>(StopsRequest(39.2045, 9.1575, context, radius = 2000)).results!!
        assertEquals(listOf("Poetto Ospedale Marino", "Stadio Amsicora"), poettoStops.map { it.name })
        assertTrue(poettoStops[0].distance!! < 50 && poettoStops[1].distance!! > 1800)
    }

    @Test
    fun departuresAtAStopAfterATime() {
        val first = run<StopTimesResponse>(StopTimesRequest(context, "S101", dateTriple = monday, minTime = 8 * 3600)).results!![0]
        assertEquals("08:00:00" to "Poetto", first.arrivalTime to first.trip!!.headsign)
        val later = run<StopTimesResponse>(StopTimesRequest(context, "S101", dateTriple = monday, minTime = 8 * 3600 + 60)).results!![0]
        assertEquals("08:20:00", later.arrivalTime)

        val l5 = run<SimpleStopTimesResponse>(StopTimesRequest2(context, "S103", "L5", null, monday, 7 * 3600))
        assertEquals("07:06:00" to "Ospedale Brotzu", l5.results!![0].scheduledArrival to l5.results!![0].headsign)
        val l1 = run<SimpleStopTimesResponse>(StopTimesRequest2(context, "S103", "L1", null, monday, 7 * 3600))
        assertEquals("07:05:00" to "Piazza Matteotti", l1.results!![0].scheduledArrival to l1.results!![0].headsign)
        val sunday = run<StopTimesResponse>(StopTimesRequest(context, "S108", dateTriple = Triple(2030, 1, 13)))
        assertEquals(0 to "2030-01-14", sunday.results!!.size to sunday.nextDate)

        val unknown = run<Response>(StopTimesRequest(context, "S999"))
        assertEquals(404, unknown.statusCode)
    }

    @Test
    fun tripsTheirStopTimesAndVehicles() {
        val diaz = run<StopTimesOfTripResponse>(StopTimesOfTripRequest(context, "L1-0-0800", LatLng(39.2150, 9.1260)))
        assertEquals(6 to "Viale Diaz", diaz.stopTimes!!.size to diaz.nearestStop!!.name)
        assertEquals("08:11:00", diaz.nearestStopTime!!.arrivalTime)
        assertEquals("Stadio Amsicora", run<StopTimesOfTripResponse>(StopTimesOfTripRequest(context, "L1-1-0610", LatLng(39.2118, 9.1370))).nearestStop!!.name)

        val outbound = run<NextTripsResponse>(NextTripsRequest(context, "L1", "Poetto", location(39.2150, 9.1260), "2030-01-07"))
        assertEquals("L1-0-0600", outbound.results!![0].tripId)
        val inbound = run<NextTripsResponse>(NextTripsRequest(context, "L1", "Piazza Matteotti", null, "2030-01-07"))
        assertEquals("L1-1-0610", inbound.results!![0].tripId)

        val bus = run<RealTimeUpdatesResponse>(RealTimeUpdatesRequest("L1-0-0800", context)).data!!.position!!
        assertTrue(bus.longitude!! in 9.1078..9.1571)
        val train = run<RealTimeUpdatesResponse>(RealTimeUpdatesRequest("R-0-0840", context)).data!!.position!!
        assertTrue(train.longitude!! in 8.9717..9.1066)
        assertEquals(404, run<Response>(RealTimeUpdatesRequest("X-1", context)).statusCode)
    }

    @Test
    fun agenciesAndRoutes() {
        assertEquals(listOf("Fenvivo Bus", "Fenvivo Rail"), run<AgenciesResponse>(AgenciesRequest2(context)).results!!.map { it.name })
        assertEquals(listOf("1", "5"), run<RoutesResponse>(InfoMobileRoutesRequest(context, 1, "1")).results!!.map { it.shortName })
        assertEquals(listOf("R"), run<RoutesResponse>(InfoMobileRoutesRequest(context, 1, "2")).results!!.map { it.shortName })
        assertEquals(listOf("R"), run<RoutesResponse>(RoutesRequest(context, 2L)).results!!.map { it.shortName })
        assertEquals(listOf("1", "5"), run<RoutesResponse>(RoutesRequest(context, 3L)).results!!.map { it.shortName })
        assertEquals(listOf("Via Roma", "Ospedale Brotzu"), run<RouteResponse>(RouteRequest(context, "L5")).data!!.headsigns)
        assertEquals("Cagliari - Decimomannu", run<RouteResponse>(RouteRequest(context, "R")).data!!.longName)
        assertEquals(404, run<Response>(RouteRequest(context, "L9")).statusCode)
    }

    @Test
    fun journeysBetweenTwoPointsOverTheLines() {
        val direct = run<PathResponse>(PathRequest(context, matteotti, poetto, at(8, 0))).getPlan()!!.itineraries!![0]
        assertEquals(listOf("WALK", "BUS", "WALK"), direct.legs!!.map { it.mode })
        assertEquals("L1-0-0800", direct.legs!![1].tripId)
        val change = run<PathResponse>(PathRequest(context, brotzu, poetto, at(8, 0))).getPlan()!!.itineraries!![0]
        assertEquals(listOf(null, "5", "1", null), change.legs!!.map { it.route })
        assertEquals("Piazza Garibaldi", change.legs!![1].to!!.name)
    }

    @Test
    fun placesAndTicketShops() {
        val poettoPlaces = run<TeseoPlacesResponse>(PlacesSearchRequest(context, "Poetto", false)).results!!.map { it.primaryText }
        assertEquals(listOf("Spiaggia del Poetto", "Poetto Ospedale Marino"), poettoPlaces)
        val elmas = run<TeseoPlacesResponse>(PlacesSearchRequest(context, "elmas", true)).results!!.map { it.placeId }
        assertEquals(listOf("P3", "stop:R202"), elmas)
        assertEquals("Aeroporto di Elmas", run<TeseoPlaceResponse>(PlaceDetailRequest(context, "P3")).data!!.primaryText)
        assertEquals("Stadio Amsicora", run<TeseoPlaceResponse>(PlaceDetailRequest(context, "stop:S105")).data!!.primaryText)
        assertEquals(404, run<Response>(PlaceDetailRequest(context, "P9")).statusCode)

        val shops = run<TicketShopsResponse>(TicketShopsRequest(context, 39.2166, 9.1078, 300, 1)).results!!
        assertEquals(listOf("Tabacchi Matteotti"), shops.map { it.name })
        assertEquals(listOf("Bar del Poetto"), run<TicketShopsResponse>(TicketShopsRequest(context, 39.2045, 9.1575, 300, 1)).results!!.map { it.name })
    }

    @Test
    fun favouriteStopsOfTheDevice() {
        http("POST", "https://transit-api.example/api/v1/schedules/stops/S101/make_favourite/", "{}")
        http("POST", "https://transit-api.example/api/v1/schedules/stops/S105/make_favourite/", "{}")
        assertEquals(listOf("S101", "S105"), run<StopsResponse>(StopsRequest2(context)).results!!.map { it.stopId })
        assertTrue(run<Response>(StopInfoRequest("S101", context)).isSuccess)
        assertEquals(listOf("S105"), run<StopsResponse>(StopsRequest2(context)).results!!.map { it.stopId })
        assertEquals(404, run<Response>(StopInfoRequest("S101", context)).statusCode)
    }

    @Test
    fun savedItinerariesAreKeptUpdatedAndDeleted() {
        val toPoetto = run<PathResponse>(PathRequest(context, matteotti, poetto, at(8, 0))).getPlan()!!.itineraries!![0].id!!
        val fromBrotzu = run<PathResponse>(PathRequest(context, brotzu, poetto, at(9, 0))).getPlan()!!.itineraries!![0].id!!
        assertTrue(run<Response>(RouteRequest2(toPoetto, matteotti, poetto, at(8, 0), context)).isSuccess)
        val saved = run<TripsFroCrowdingResponse>(CrowdingRequest(context)).results!!.single()
        assertEquals(toPoetto, saved.itinerary!!.id)
        assertEquals(8, saved.date!!.get(Calendar.HOUR_OF_DAY))

        assertTrue(run<Response>(ItineraryRequest(saved.tripId!!, fromBrotzu, brotzu, poetto, at(9, 0), context)).isSuccess)
        val updated = run<TripsFroCrowdingResponse>(CrowdingRequest(context)).results!!.single()
        assertEquals(fromBrotzu to 9, updated.itinerary!!.id to updated.date!!.get(Calendar.HOUR_OF_DAY))
        assertTrue(run<Response>(ItineraryDeleteRequest(context, saved.tripId!!)).isSuccess)
        assertEquals(0, run<TripsFroCrowdingResponse>(CrowdingRequest(context)).results!!.size)
        assertEquals(400, run<Response>(RouteRequest2("L1-0-0600:S101-S106", matteotti, poetto, at(8, 0), context)).statusCode)
    }

    @Test
    fun problemReportsAreRecordedForTheirLine() {
        assertTrue(run<Response>(ProblemReportRequest(context, "Bus full", 1, "L1", 5, "Poetto", 39.21, 9.12)).isSuccess)
        assertEquals("Bus full" to "1", servers.transit.complaints.last().let { it.get("message").asString to it.get("route").asString })
        assertTrue(run<Response>(ProblemReportRequest(context, "Train late", 2, "R", 120, "Cagliari", null, null)).isSuccess)
        assertEquals("Train late" to "R", servers.transit.complaints.last().let { it.get("message").asString to it.get("route").asString })
        val wrongLine = run<Response>(ProblemReportRequest(context, "Late", 2, "L1", 5, "Poetto", null, null))
        assertEquals("Unknown route for Fenvivo Rail", wrongLine.getHeader("route_id"))
    }
}

