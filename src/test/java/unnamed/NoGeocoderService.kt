package unnamed

import android.location.Address
import android.location.Geocoder
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device's geocoder as on a device with no geocoding service behind it (what GeoUtils falls back from). */
@Implements(Geocoder::class)
class NoGeocoderService {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        throw IOException("Service not Available")

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        throw IOException("Service not Available")
}
