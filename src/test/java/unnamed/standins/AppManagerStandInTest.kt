package unnamed.standins

import it.fenvivo.generic.rest.response.appmanager.AlertsResponse
import it.fenvivo.generic.rest.response.appmanager.RegisterDeviceResponse
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.news.UrlHtmlResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AlertsRequest
import unnamed.AppStorage
import unnamed.DeviceRegistrationRequest
import unnamed.ServerHosts
import unnamed.StatusRequest
import unnamed.UrlHtmlRequest
import java.util.Locale

/** The app manager stand-in answering the app's alert, device and news requests. */
@RunWith(RobolectricTestRunner::class)
class AppManagerStandInTest {
    private val servers = standIns()

    private fun alerts(locale: Locale): List<String?> {
        val saved = Locale.getDefault()
        Locale.setDefault(locale)
        try {
            return run<AlertsResponse>(AlertsRequest(context)).results!!.map { it.getMessage() }
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun alertsActiveNowInTheAppLanguage() {
        assertEquals(listOf("Linea 5: deviata in Via Roma per lavori", "Treni regolari dopo lo sciopero"), alerts(Locale.ITALIAN))
        assertEquals(listOf("Line 5: diverted in Via Roma for roadworks", "Trains back to normal after the strike"), alerts(Locale.ENGLISH))
    }

    @Test
    fun devicesRegisterForPushMessages() {
        val device = AppStorage.getInstance().anonymousId
        assertEquals(404, run<Response>(StatusRequest(context)).statusCode)
        assertEquals("reg-A", run<RegisterDeviceResponse>(DeviceRegistrationRequest("reg-A", "Pixel 4", context)).registrationId)
        assertEquals("reg-B", run<RegisterDeviceResponse>(DeviceRegistrationRequest("reg-B", "Pixel 8", context)).registrationId)
        assertEquals("reg-B" to "Pixel 8", servers.appManager.registrationOf(device))
        assertTrue(run<Response>(StatusRequest(context)).isSuccess)
        assertEquals(null, servers.appManager.registrationOf(device))
    }

    @Test
    fun newsArticlesByTheirAddress() {
        fun news(id: Int) = run<Response>(UrlHtmlRequest(ServerHosts.url("https://appmanager.example/api/v1/apps/news/$id/"), context))
        assertTrue((news(7) as UrlHtmlResponse).newsHtml!!.contains("<h1>Linea 4 deviata</h1>"))
        assertTrue((news(8) as UrlHtmlResponse).newsHtml!!.contains("<h1>Nuovo biglietto giornaliero</h1>"))
        assertEquals(404, news(9).statusCode)
    }
}
