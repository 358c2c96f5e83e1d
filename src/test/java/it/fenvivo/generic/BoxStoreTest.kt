/*
 * Writes one stop through the box from MyApplication.boxStore, reads it back by the id that put
 * returns, and checks its fields and that the box then holds only that stop.
 */
package it.fenvivo.generic

import it.fenvivo.generic.model.infomobile.Stop
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job: favourite stops. The ObjectBox store that the Application opens keeps them. */
@RunWith(RobolectricTestRunner::class)
class BoxStoreTest {

    @Test
    fun storeOpenedByTheApplicationKeepsAStop() {
        val box = MyApplication.boxStore!!.boxFor(Stop::class.java)
        val stop = Stop().apply { stopId = "S12"; name = "Piazza Garibaldi"; lat = 45.07; lon = 7.68 }

        val id = box.put(stop)
        val read = box.get(id)

        assertEquals("S12", read.stopId)
        assertEquals("Piazza Garibaldi", read.name)
        assertEquals(45.07, read.lat!!, 0.0)
        // Comparing the whole box with a single id requires the store to start this test empty.
        assertEquals(listOf("S12"), box.all.map { it.stopId })
    }
}
