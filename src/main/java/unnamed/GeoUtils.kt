/*
 * Converts between coordinate forms and looks up addresses. searchAddress asks the platform
 * Geocoder first; if it fails with a service-unavailable error, it fetches a geocode JSON response
 * over HTTP, and parseGeocodeResults turns that into Address objects. Both paths feed addResults,
 * which maps each address to a SearchResult. decodePolyline turns an encoded path string into
 * points, the bounds methods build search bounds from a stored string, and the other helpers
 * convert between LatLng, Location and a "lat-lon" text form.
 */
package unnamed

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import com.google.android.libraries.places.api.model.RectangularBounds
import it.fenvivo.generic.model.planner.SearchResult
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject
import org.xms.g.maps.model.LatLng
import org.xms.g.maps.model.LatLngBounds

class GeoUtils {

	companion object {

		/**
		 * Each point is stored as two varints of 5-bit groups, latitude first, offset by 63 in the
		 * character code. Bit 0x20 means more groups follow. The decoded value is a zigzag-signed
		 * delta from the previous point in units of 1e-5 degrees. For example, result 3 is odd, so
		 * the delta is (3 shr 1).inv() = -2. Input that ends in the middle of a number throws
		 * StringIndexOutOfBoundsException.
		 */
		fun decodePolyline(encoded: String): List<LatLng> {
			val poly = ArrayList<LatLng>()
			var index = 0
			var len = encoded.length
			var lat = 0
			var lng = 0

			while (index < len) {
				var b: Int
				var shift = 0
				var result = 0
				do {
					b = encoded[index++].toInt() - 63
					result = result or (b and 0x1f shl shift)
					shift += 5
				} while (b >= 0x20)
				// Running sums turn the deltas into absolute coordinates, so points must be
				// decoded in order.
				val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
				lat += dlat
				shift = 0
				result = 0
				do {
					b = encoded[index++].toInt() - 63
					result = result or (b and 0x1f shl shift)
					shift += 5
				} while (b >= 0x20)
				val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
				lng += dlng

				val p = LatLng((lat.toDouble() / 1E5), (lng.toDouble() / 1E5))
				poly.add(p)
			}

			return poly
		}

		/**
		 * With a reference point this reverse-geocodes that point and ignores the address text;
		 * otherwise it forward-geocodes the text. It returns null only when the HTTP fallback gets
		 * no response. Any other failure returns whatever was collected, possibly an empty list.
		 */
		fun searchAddress(address: String, referenceLL: LatLng?, ctx: Context): List<SearchResult>? {
			val retList = ArrayList<SearchResult>()
			val gc = Geocoder(ctx, Locale.getDefault())
			try {
				val addresses = if (referenceLL == null) {
					gc.getFromLocationName(address, 10)
				} else {
					gc.getFromLocation(referenceLL.latitude, referenceLL.longitude, 4)
				}
				addResults(addresses, retList, referenceLL)
			} catch (e: IOException) {
				Logger.logError(e)
				// Only this exact message triggers the HTTP fallback; other IOExceptions give an
				// empty list.
				if (e.message?.equals("Service not Available") == true) {
					try {
						val url: String
						if (referenceLL == null) {
							url = ServerHosts.url("https://maps.googleapis.com/maps/api/geocode/json?address=${URLEncoder.encode(address, "UTF-8")}")
						} else {
							url = ServerHosts.url("https://maps.googleapis.com/maps/api/geocode/json?latlng=${referenceLL.latitude},${referenceLL.longitude}")
						}
						val resp = AppConstants.get(url) ?: return null
						val stringRes = resp.body?.string() ?: ""
						val jsonRes = org.json.JSONObject(stringRes)
						// The status is compared case-insensitively, and any other status adds
						// nothing.
						if (jsonRes.getString("status").equals("OK", true)) {
							val localityList = ArrayList<Address>()
							try {
								parseGeocodeResults(jsonRes, referenceLL, localityList)
							} finally {
								// addresses parsed before a failure are still used
								addResults(localityList, retList, referenceLL)
							}
						}
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}

			}
			return retList
		}

		/**
		 * For each result, only the first type of each component is checked. Later components of
		 * the same type overwrite earlier ones. With a reference point, the address takes that
		 * point's coordinates and only the first result is kept.
		 */
		private fun parseGeocodeResults(jsonRes: org.json.JSONObject, referenceLL: LatLng?, retList: ArrayList<Address>) {
			val resultsArray = jsonRes.getJSONArray("results")
			val resultCount = resultsArray.length()
			if (resultCount > 0){
				for (i in 0 until resultCount){
					val al = Address(Locale.getDefault())
					val addressComponents = jsonRes.getJSONArray("results").getJSONObject(i).getJSONArray("address_components")
					for (j in 0 until addressComponents.length()){
						val item = addressComponents.getJSONObject(j)
						val type = item.getJSONArray("types").getString(0)
						when(type){
							"route" -> al.thoroughfare = item.getString("short_name")
							"locality" -> al.locality = item.getString("short_name")
						}
					}
					if(referenceLL != null){
						al.latitude = referenceLL.latitude
						al.longitude = referenceLL.longitude
					} else {
						val locationJson = jsonRes.getJSONArray("results").getJSONObject(i).getJSONObject("geometry").getJSONObject("location")
						al.latitude = locationJson.getString("lat").toDouble()
						al.longitude = locationJson.getString("lng").toDouble()
					}
					retList.add(al)
					if(referenceLL != null) break
				}
			}
		}

		/**
		 * The primary text prefers thoroughfare, then feature name, then locality. The locality
		 * becomes the secondary text unless it is already the primary one. For example, if
		 * thoroughfare and feature name are null and the locality is "X", the primary text is "X"
		 * and the secondary text is "".
		 */
		private fun addResults(addresses: List<Address>?, retList: ArrayList<SearchResult>, referenceLL: LatLng?) {
			if (addresses == null) return
			for (address in addresses) {
				val ft = address.featureName
				val tr = address.thoroughfare
				val lc = address.locality
				val res = SearchResult()
				res.primaryText = tr ?: ft ?: lc
				res.secondaryText = if (res.primaryText == lc) "" else lc
				res.position = LatLng(address.latitude, address.longitude)
				retList.add(res)
				// With a reference point, the loop stops after the first address unless equals(null) is
				// true.
				if (referenceLL != null && !referenceLL.equals(null)) {
					break
				}
			}
		}

		/**
		 * Rebuilds both corners as the Places library's own LatLng type, because RectangularBounds
		 * needs that type.
		 */
		fun createSardiniaBounds(): RectangularBounds = parseSardiniaBounds().let {
			RectangularBounds.newInstance(com.google.android.gms.maps.model.LatLng(it.southwest.latitude, it.southwest.longitude),
				com.google.android.gms.maps.model.LatLng(it.northeast.latitude, it.northeast.longitude))
		}

		/**
		 * The stored string is read as "lat,lng,lat,lng": southwest corner, then northeast corner.
		 * A string with fewer than four parts, or with a part that is not a number, fails both
		 * attempts and the exception propagates.
		 */
		fun parseSardiniaBounds(): LatLngBounds{
			val boundsGoogle = AppStorage.getInstance().googlePlacesBounds
			val vals: Array<String> = boundsGoogle.split(",").toTypedArray()

			return try {
				LatLngBounds(LatLng(vals[0].toDouble(), vals[1].toDouble()), LatLng(vals[2].toDouble(), vals[3].toDouble()))
			} catch (e: Exception) {   // retry with the two latitudes swapped
				LatLngBounds(LatLng(vals[2].toDouble(), vals[1].toDouble()), LatLng(vals[0].toDouble(), vals[3].toDouble()))
			}
		}

		fun parseLatLng(s: String): LatLng? {
			// Text without a hyphen throws; parts that can't be parsed are logged and give null.
			return if (!s.contains("-")) throw IllegalArgumentException("La stringa deve essere nel formato lat-lon") else {
				val vals = s.split("-").toTypedArray()
				try {
					LatLng(vals[0].toDouble(), vals[1].toDouble())
				} catch (e: Exception) {
					Logger.logError(e)
					null
				}
			}
		}

		fun toLocation(latlng: LatLng): Location {
			val location = Location("")
			location.latitude = latlng.latitude
			location.longitude = latlng.longitude
			return location
		}

		/**
		 * Writes the "lat-lon" form that parseLatLng reads back.
		 */
		fun toCoordinateString(ll: LatLng): String = "${ll.latitude}-${ll.longitude}"

		fun toLatLng(location: Location): LatLng {
			return LatLng(location.latitude, location.longitude)
		}

		/** The newest last-known position of the device's location providers; null without permission or fix. */
		fun getCurrentLocation(ctx: Context): LatLng? {
			if (!PermissionChecker.hasLocationPermission(ctx)) return null
			val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
			return try {
				// Queries only enabled providers, drops those with no last fix, and picks the fix
				// with the largest time.
				manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { toLatLng(it) }
			} catch (e: SecurityException) {
				null
			}
		}
	}
}
