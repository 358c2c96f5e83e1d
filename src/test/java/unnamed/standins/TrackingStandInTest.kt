package unnamed.standins

import it.fenvivo.generic.rest.response.DataMessageResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.fut.RegisterPositionResponse
import it.fenvivo.generic.rest.response.fut.TravelRecordListResponse
import it.fenvivo.generic.rest.response.fut.UserActivityResponse
import it.fenvivo.generic.rest.response.fut.WalletResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.RegisterPositionData
import unnamed.RewardRequest
import unnamed.TravelPositionRequest
import unnamed.TravelRecordRequest
import unnamed.TravelRecordsTask
import unnamed.UserActivityRequest
import unnamed.WalletRequest

/** The tracking API stand-in answering the app's travel record, activity, wallet and reward requests. */
@RunWith(RobolectricTestRunner::class)
class TrackingStandInTest {
    private val servers = standIns()
    private val start = 1_900_000_000_000L

    private fun positions(activity: String, inVehicle: Boolean, vararg points: Pair<Double, Double>) = points.mapIndexed { i, (lat, lon) ->
        RegisterPositionData().apply {
            timestamp = start + i * 240_000L; latitude = lat; longitude = lon; userActivity = activity; this.inVehicle = inVehicle
        }
    }.toTypedArray()

    @Test
    fun recordedTravelFillsTheWalletAndPaysPrizes() {
        val id = Regex("\"id\":\"(TR\\d+)\"").find(http("POST", "https://api.example/api/v1/tracking/travel_record/", "{}").second)!!.groupValues[1]
        val train = positions("ua-$id-1", true, 39.2159 to 9.1066, 39.2350 to 9.0800, 39.2553 to 9.0573)
        assertEquals(5.0, run<RegisterPositionResponse>(TravelPositionRequest(context, id, *train)).options!!.minFreq!!, 0.0)
        val walk = positions("ua-$id-2", false, 39.2553 to 9.0573, 39.2515 to 9.0543)
        assertEquals(10.0, run<RegisterPositionResponse>(TravelPositionRequest(context, id, *walk)).options!!.minFreq!!, 0.0)

        assertEquals("ua-$id-1", run<UserActivityResponse>(UserActivityRequest("ua-$id-1", "sel-1", context)).data!!.getId())
        assertEquals("sel-2", run<UserActivityResponse>(UserActivityRequest("ua-$id-2", "sel-2", context)).selectedId)
        assertEquals(404, run<Response>(UserActivityRequest("ua-none", "", context)).statusCode)
        assertEquals(1, run<TravelRecordListResponse>(TravelRecordsTask(context, 1)).results!!.size)

        assertEquals("Seme" to 0, run<WalletResponse>(WalletRequest(context)).wallet!!.let { it.levelName to it.distance })
        assertTrue(run<Response>(TravelRecordRequest(context, id)).isSuccess)
        assertEquals(400, run<Response>(TravelRecordRequest(context, id)).statusCode)
        val wallet = run<WalletResponse>(WalletRequest(context)).wallet!!
        assertEquals("Germoglio" to 1, wallet.levelName to wallet.count)
        assertTrue(wallet.distance!! in 6000..7000)

        val coffee = run<DataMessageResponse>(RewardRequest("1", context)).getMessageText()!!
        assertEquals("Caffè al Bar del Poetto is yours: ${wallet.distance!! / 100 - 20} points left", coffee)
        assertEquals(400, run<Response>(RewardRequest("2", context)).statusCode)
        assertEquals(404, run<Response>(RewardRequest("99", context)).statusCode)
    }
}
